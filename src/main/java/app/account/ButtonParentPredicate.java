/*
 * Tests whether a button sits directly inside the activity's form layout by comparing its parent
 * by identity. A button nested deeper inside that layout fails, and a non-Button argument throws
 * ClassCastException.
 */
package app.account;

import android.widget.Button;

import io.mi1980.poc.AccountActivity;

import java.util.function.Predicate;

public final class ButtonParentPredicate implements Predicate {
    public final AccountActivity activity;

    public ButtonParentPredicate(AccountActivity accountActivity) {
        this.activity = accountActivity;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Button button = (Button) obj;
        return button.getParent() == this.activity.formLayout;
    }
}
