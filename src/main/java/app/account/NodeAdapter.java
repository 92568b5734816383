/*
 * Makes position 0 non-clickable while every later row stays enabled.
 */
package app.account;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** 首行不可选的适配器。 */
public final class NodeAdapter extends ArrayAdapter {
    /**
     * Returning false here makes the list ask isEnabled for each row instead of treating all as
     * clickable.
     */
    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(int position) {
        return position > 0;
    }

    public NodeAdapter(Context context, int resource, List dataList) {
        super(context, resource, dataList);
    }
}
