// Stands in for the Flutter engine and embedding, which are not served: its text helpers.
package app.util;

public final class TextUtil {
    public static String concat(String first, String second) {
        return first + second;
    }

    /** Dart's Brightness names: light is 1, dark is 2. */
    public static int parseBrightness(String name) {
        if ("Brightness.light".equals(name)) {
            return 1;
        }
        if ("Brightness.dark".equals(name)) {
            return 2;
        }
        throw new IllegalArgumentException("No such Brightness: " + name);
    }
}
