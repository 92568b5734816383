/*
 * Saves the country picked in a spinner to the session preferences and, if the tunnel is running,
 * asks it to reload with the new node. Position 0 is a header, so positions map to countries at
 * pos - 1; out-of-range positions and events while suppressSelection is set are ignored.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import io.mi1980.poc.MainActivity;
import io.mi1980.poc.TunService;

/** 节点列表项选中监听器。 */
public final class NodeSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public NodeSelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView view, View view2, int pos, long id) {
        MainActivity activity = this.activity;
        if (!activity.suppressSelection) {
      // 位置 0 为首行，列表项从 1 开始
      int adapterIndex = pos - 1;
      if (adapterIndex >= 0 && adapterIndex < activity.countries.size()) {
        SharedPreferences prefs =
            activity.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE);
        String selectedCountry = activity.countries.get(adapterIndex).country;
        // The two values are applied in separate edits, choice_key first, then node_index.
        prefs.edit().putString("choice_key", selectedCountry).apply();
        // get(0) throws if the country has no nodes; a negative first index is stored as 0.
        int firstNodeIndex = activity.countries.get(adapterIndex).nodeIndexes.get(0);
        prefs.edit().putInt("node_index", Math.max(0, firstNodeIndex)).apply();
        activity.updateProfileStatus();
        // No reload is sent while stopping, so a tunnel being shut down is not asked to reload;
        // the index sent comes from selectedNodeIndex().
        if (TunService.running && !activity.stopping) {
          String currentMode = activity.currentMode();
          activity.sendReloadIntent(activity.selectedNodeIndex(), currentMode);
        }
      }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
