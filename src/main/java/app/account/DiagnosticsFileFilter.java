/*
 * Accepts only names made of the T0-diagnostics- prefix, 1 to 20 digits and .json, such as
 * T0-diagnostics-42.json; a null name is rejected.
 */
package app.account;

import java.io.File;
import java.io.FilenameFilter;

public final class DiagnosticsFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name != null && name.matches("T0-diagnostics-[0-9]{1,20}\\.json");
    }
}
