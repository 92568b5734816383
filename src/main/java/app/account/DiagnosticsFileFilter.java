package app.account;

import java.io.File;
import java.io.FilenameFilter;

public final class DiagnosticsFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File d, String n) {
        // Matches names like "T0-diagnostics-42.json", with 1 to 20 digits.
        return n != null && n.matches("T0-diagnostics-[0-9]{1,20}\\.json");
    }
}
