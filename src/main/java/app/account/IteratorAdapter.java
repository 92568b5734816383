package app.account;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

public final class IteratorAdapter implements StringIterator {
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

    /**
     * The NetworkInterfaceIterator side. Its next() clashes with the String one, so it wraps an
     * adapter over libbox NetworkInterface items.
     */
    public static final class Interfaces implements NetworkInterfaceIterator {
        public final IteratorAdapter items;

        public Interfaces(IteratorAdapter items) {
            this.items = items;
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        @Override
        public io.nekohasekai.libbox.NetworkInterface next() {
            // The caller must pair this with a source of libbox NetworkInterface items, and next
            // with one of Strings. Otherwise the casts throw.
            return (io.nekohasekai.libbox.NetworkInterface) items.source.next();
        }

        @Override
        public int len() {
            return items.len();
        }
    }

    @Override
    public int len() {
        return 0;
    }

    @Override
    public String next() {
        return (String) source.next();
    }
}
