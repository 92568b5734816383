package app.proxy.types;

/**
 * A numbered type with its name, such as 26 "NULL".
 */
public final class TypeCode {
    public final int code;
    public final String name;

    public TypeCode(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
