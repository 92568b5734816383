/*
 * Runs one of two jobs on the host activity: mode 0 forwards a bridge method call with its result
 * channel, and mode 1 answers a pending result once a connect operation finishes. In mode 1 the
 * stored code is returned only if generation still equals bridgeAttempt; otherwise the caller gets
 * a cancelled error.
 */
package app.account;

import app.channel.ChannelResult;
import app.panel.PanelClient;

import io.mi1980.poc.FlutterHostActivity;

/** mode=0 分派桥接调用；mode=1 在操作未被后续操作替代时返回结果。 */
public final class ProbeCallbackTask implements Runnable {
  /**
   * Mode 1 comes from the constructor with errorCode, and mode 0 from the one with a method call.
   * The callback and state fields hold different types in each mode.
   */
  public final int mode;
  public final FlutterHostActivity activity;
  public final int generation;
  public final Object callback;
  public final Object state;

  public ProbeCallbackTask(
      int generation, ChannelResult callback, FlutterHostActivity activity, String errorCode) {
    this.mode = 1;
    this.activity = activity;
    this.generation = generation;
    this.callback = callback;
    this.state = errorCode;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        PanelClient call = (PanelClient) callback;
        ChannelResult result = (ChannelResult) state;
        activity.dispatchFlutterBridgeMethod(call, generation, result);
        break;
      default:
        ChannelResult callback2 = (ChannelResult) callback;
        String errorCode = (String) state;
        // Example: created with generation 4, the code succeeds if bridgeAttempt is still 4; if it
        // is 5 by then, the result is an error with code cancelled.
        if (generation == activity.bridgeAttempt.get()) {
          callback2.success(errorCode);
        } else {
          callback2.error("cancelled", "连接操作已被后续操作替代", null);
        }
        break;
    }
  }

  /**
   * Mode 0 stores the PanelClient in callback and the ChannelResult in state, the reverse of what
   * the field names suggest.
   */
  public ProbeCallbackTask(
      FlutterHostActivity activity, PanelClient call, int generation, ChannelResult result) {
    this.mode = 0;
    this.activity = activity;
    this.callback = call;
    this.generation = generation;
    this.state = result;
  }
}
