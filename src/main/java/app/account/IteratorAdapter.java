package app.account;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

public final class IteratorAdapter implements NetworkInterfaceIterator, StringIterator {
    public final int kind;
    public final Iterator source;

    public IteratorAdapter(Iterator source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        // Both branches do the same thing, so kind does not affect iteration.
        switch (kind) {
            case 0: return source.hasNext();
            default: return source.hasNext();
        }
    }

    @Override
    public io.nekohasekai.libbox.NetworkInterface next() {
        // The caller must pair this with a source of libbox NetworkInterface items, and nextString
        // with one of Strings. Otherwise the casts throw.
        return (io.nekohasekai.libbox.NetworkInterface) source.next();
    }

    @Override
    public int len() {
        return 0;
    }

    public String nextString() {
        return (String) source.next();
    }
}
