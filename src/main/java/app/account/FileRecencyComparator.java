package app.account;

import java.io.File;
import java.util.Comparator;

// Orders files from the most recently modified to the oldest.
public final class FileRecencyComparator implements Comparator<File> {
    public FileRecencyComparator() {}

    @Override
    public int compare(File first, File second) {
        // The arguments are swapped, so the order is descending. Equal times compare as equal.
        return Long.compare(second.lastModified(), first.lastModified());
    }
}
