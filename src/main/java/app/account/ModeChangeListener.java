/*
 * Whenever the radio selection changes while the VPN is running and the activity is not stopping,
 * sends a reload intent carrying the selected node index and current mode; otherwise it does
 * nothing.
 */
package app.account;

import android.widget.RadioGroup;

import io.mi1980.poc.MainActivity;
import io.mi1980.poc.TunService;

public final class ModeChangeListener implements RadioGroup.OnCheckedChangeListener {
  public final MainActivity activity;

  public ModeChangeListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int id) {
    if (TunService.running && !activity.stopping) {
      String mode = activity.currentMode();
      activity.sendReloadIntent(activity.selectedNodeIndex(), mode);
    }
  }
}
