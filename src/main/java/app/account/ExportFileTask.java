/*
 * Prepares an update file through AppUpdater and tries a session install, then posts the outcome
 * to the host's main handler. A returned session map goes out as a UI result, while a null map
 * hands the file to ShareFileTask with shareAfter. An IllegalArgumentException is passed on as is,
 * and any other exception becomes a status callback.
 */
package app.account;

import android.os.Handler;

import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

import java.io.File;
import java.util.HashMap;

public final class ExportFileTask implements Runnable {
  public final FlutterHostActivity host;
  public final String name;
  public final String token;
  /**
   * Passed unchanged to prepareUpdate.
   */
  public final long timeout;
  public final ChannelResult listener;
  public final boolean shareAfter;

  public ExportFileTask(
      FlutterHostActivity host,
      String name,
      String token,
      long timeout,
      ChannelResult listener,
      boolean shareAfter) {
    this.host = host;
    this.name = name;
    this.token = token;
    this.timeout = timeout;
    this.listener = listener;
    this.shareAfter = shareAfter;
  }

  @Override
  public void run() {
    Handler handler = host.mainHandler;
    try {
      File file = AppUpdater.prepareUpdate(host, name, token, timeout);
      HashMap<String, Object> session = AppUpdater.installViaSession(host, file, token);
      if (session != null) handler.post(new UiTaskRunnable(2, listener, session));
      else handler.post(new ShareFileTask(host, listener, file, shareAfter));
    } catch (IllegalArgumentException e) {
      handler.post(new UiTaskRunnable(3, listener, e));
    } catch (Exception e) {
      handler.post(new StatusCallbackTask(listener, 1));
    }
  }
}
