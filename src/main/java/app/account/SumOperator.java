/*
 * Adds two boxed numbers as a BiFunction: kind 0 sums Longs and any other kind sums Integers,
 * wrapping on overflow as plain Java arithmetic does. Arguments of the other boxed type throw
 * ClassCastException.
 */
package app.account;

import java.util.function.BiFunction;

public final class SumOperator implements BiFunction {
    public final int kind;

    public SumOperator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.BiFunction
    public final Object apply(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return Long.valueOf(Long.sum(((Long) obj).longValue(), ((Long) obj2).longValue()));
            default:
                return Integer.valueOf(Integer.sum(((Integer) obj).intValue(), ((Integer) obj2).intValue()));
        }
    }
}
