package text;

/** 字符串拼接助手。 */
public final class CountryKeys {
    public static String concat(String prefix, String value) {
        return prefix + value;
    }
}
