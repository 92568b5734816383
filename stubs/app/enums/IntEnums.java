// Stands in for the Flutter engine and embedding, which are not served: its enums, kept as the ints 1 to count.
package app.enums;

public final class IntEnums {
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            values[index] = index + 1;
        }
        return values;
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
