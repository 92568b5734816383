/*
 * Answers a ChannelResult with one fixed outcome chosen by mode; instances are posted to the main
 * thread, as LatencyTestTask does with mode 2. Each error code names the feature that failed.
 */
package app.account;

import app.channel.ChannelResult;

/** 固定结果回调：mode=2,5 返回成功，mode=3 调用 notImplemented，其余返回错误。 */
public final class StatusCallbackTask implements Runnable {
  public final int mode;
  public final ChannelResult callback;

  public StatusCallbackTask(ChannelResult callback, int mode) {
    this.mode = mode;
    this.callback = callback;
  }

  @Override
  public final void run() {
    int mode = this.mode;
    ChannelResult callback = this.callback;
    switch (mode) {
      case 0:
        callback.error("state", "无法读取连接状态", null);
        return;
      case 1:
        callback.error("public_update", "无法校验更新安装包，请重新下载", null);
        return;
      case 2:
        // Modes 2 and 5 both send a null success.
        callback.success(null);
        return;
      case 3:
        callback.notImplemented();
        return;
      case 4:
        callback.error("diagnostics", "无法生成诊断摘要，请稍后重试", null);
        return;
      case 5:
        callback.success(null);
        return;
      case 6:
        callback.error("notice", "无法保存公告状态", null);
        return;
      // Any mode above 6 or below 0 lands here and reports the lan_share error.
      default:
        callback.error("lan_share", "共享设置未保存，请稍后重试", null);
        return;
    }
  }
}
