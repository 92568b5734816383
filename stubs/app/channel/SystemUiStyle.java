// Stands in for the Flutter engine and embedding, which are not served: the system bar style that Dart sets.
package app.channel;

public final class SystemUiStyle {
    public final Integer statusBarColor;
    public final int statusBarBrightness;
    public final Boolean statusBarContrast;
    public final Integer navigationBarColor;
    public final int navigationBarBrightness;
    public final Integer dividerColor;
    public final Boolean navigationBarContrast;

    public SystemUiStyle(Integer statusBarColor, int statusBarBrightness, Boolean statusBarContrast,
            Integer navigationBarColor, int navigationBarBrightness, Integer dividerColor,
            Boolean navigationBarContrast) {
        this.statusBarColor = statusBarColor;
        this.statusBarBrightness = statusBarBrightness;
        this.statusBarContrast = statusBarContrast;
        this.navigationBarColor = navigationBarColor;
        this.navigationBarBrightness = navigationBarBrightness;
        this.dividerColor = dividerColor;
        this.navigationBarContrast = navigationBarContrast;
    }
}
