/*
 * Calls AppUpdater.requestInstall for file from host and answers the channel call once: success
 * carries its result, while an argument or state failure becomes a "public_update" error carrying
 * the exception message.
 */
package app.account;

import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

import java.io.File;

/** 会话安装不可用时，交给系统安装程序并回复其结果。 */
public final class ShareFileTask implements Runnable {
  public final FlutterHostActivity host;
  public final ChannelResult listener;
  public final File file;
  public final boolean openSettings;

  public ShareFileTask(FlutterHostActivity host, ChannelResult listener, File file, boolean openSettings) {
    this.host = host;
    this.listener = listener;
    this.file = file;
    this.openSettings = openSettings;
  }

  @Override
  public void run() {
    try {
      listener.success(AppUpdater.requestInstall(host, file, openSettings));
    } catch (IllegalArgumentException | IllegalStateException e) {
      listener.error("public_update", e.getMessage(), null);
    } catch (Exception e) {
      // Any other failure is answered through StatusCallbackTask of kind 1, which runs at once on
      // this thread.
      new StatusCallbackTask(listener, 1).run();
    }
  }
}
