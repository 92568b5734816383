/*
 * Runs one of several jobs picked by kind, reading its inputs from the three untyped slots host,
 * payload and extra, each cast to the type that branch expects. Kind 0 answers app-proxy channel
 * calls and posts the reply to the activity's main handler. Kinds 1 and 2 report channel errors,
 * and kind 3 opens a share sheet for a file. Kind 4 forwards a Turnstile event, kind 5 updates the
 * main screen after a failed refresh, and kind 6 logs in and fetches the profile. Any other kind
 * runs a TunService lifecycle task and decrements the pending-task counter afterwards.
 */
package app.account;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.channel.ChannelResult;
import core.ResultReply;
import app.panel.PanelClient;
import app.panel.ApiClient;

import io.mi1980.poc.FlutterHostActivity;
import io.mi1980.poc.MainActivity;
import io.mi1980.poc.TunService;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchTask implements Runnable {
  /**
   * Values 0 to 6 have their own branch; every other value falls through to the lifecycle branch
   * at default.
   */
  public final int kind;
  public final Object host;
  public final Object payload;
  public final Object extra;

  /**
   * Fits kinds 1 and 2, which read host as the result, payload as the channel code and extra as an
   * Exception (kind 1) or a String message (kind 2); both types are Serializable.
   */
  public DispatchTask(ChannelResult result, String channel, Serializable error, int kind) {
    this.kind = kind;
    this.host = result;
    this.payload = channel;
    this.extra = error;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        {
          FlutterHostActivity activity = (FlutterHostActivity) payload;
          PanelClient call = (PanelClient) extra;
          ChannelResult result = (ChannelResult) host;
          // The reply is posted through the activity's mainHandler rather than called here, so the
          // ChannelResult is answered on that handler's thread.
          Handler handler = activity.mainHandler;
          try {
            ApiClient panel = new ApiClient(activity, 6);
            String method = (String) call.primary;
            Object response;
            // An unmatched method name falls into the last branch, so any call other than the
            // first three is treated as a save of the app-proxy settings.
            if (method.equals("listProxyApps")) {
              response = panel.listInstalledApps();
            } else if (method.equals("getAppProxyConfig")) {
              response = panel.appProxyToMap(panel.loadAppProxy());
            } else if (method.equals("setMode")) {
              // While TunService reports pending tasks the change is refused; the catch below
              // passes this message through unchanged.
              if (TunService.hasPendingTasks())
                throw new IllegalStateException("连接正在切换，请稍后修改连接模式");
              panel.setConnectionMode(FlutterHostActivity.getStringParam(call, "mode"));
              response = activity.buildStateJson();
            } else {
              if (TunService.hasPendingTasks())
                throw new IllegalStateException("连接正在切换，请稍后修改应用代理");
              Object excludedApps = call.argument("excludedPackages");
              Object includedApps = call.argument("includedPackages");
              // A missing argument is null and fails instanceof, so absent lists give
              // IllegalArgumentException; list elements are cast to String without checks.
              if (!(excludedApps instanceof List) || !(includedApps instanceof List))
                throw new IllegalArgumentException("应用列表无效");
              panel.saveAppProxy(
                  FlutterHostActivity.getStringParam(call, "mode"),
                  (List<String>) excludedApps,
                  (List<String>) includedApps,
                  Boolean.TRUE.equals(call.argument("activate")));
              response = activity.buildStateJson();
            }
            handler.post(new ResultReply(result, response, 0));
          } catch (Exception error) {
            // Only IllegalArgumentException and IllegalStateException messages reach the caller;
            // any other exception is replaced by a generic retry message.
            String message =
                error instanceof IllegalArgumentException || error instanceof IllegalStateException
                    ? error.getMessage()
                    : "无法读取应用代理设置，请重试";
            handler.post(new MessageCallbackTask(result, message, 1));
          }
          break;
        }
      case 1:
        {
          ChannelResult result = (ChannelResult) host;
          String channel = (String) payload;
          Exception error = (Exception) extra;
          // The channel string becomes the error code; the message may be null if the exception
          // carries none.
          result.error(channel, error.getMessage(), null);
          break;
        }
      case 2:
        {
          ChannelResult result = (ChannelResult) host;
          String channel = (String) payload;
          String message = (String) extra;
          result.error(channel, message, null);
          break;
        }
      case 3:
        {
          FlutterHostActivity activity = (FlutterHostActivity) payload;
          File file = (File) extra;
          ChannelResult result = (ChannelResult) host;
          try {
            // Throwing here sends a finishing or destroyed activity down the same catch path, so
            // the caller gets the usual diagnostics error.
            if (activity.isFinishing() || activity.isDestroyed())
              throw new IllegalStateException();
            activity.startActivity(CoreConfigs.buildShareIntent(activity, file));
            result.success(Collections.singletonMap("status", "shared"));
          } catch (Exception cause) {
            result.error("diagnostics", "无法打开分享，请稍后重试", null);
          }
          break;
        }
      case 4:
        {
          TurnstileView view = (TurnstileView) payload;
          String type = (String) extra;
          String token = (String) host;
          // Events are dropped once the view is destroyed or the WebView has left baseUrl.
          if (view.destroyed || !view.baseUrl.equals(view.webView.getUrl())) return;
          HashMap<String, Object> event = new HashMap<>();
          event.put("nonce", view.nonce);
          event.put("type", type);
          if (token != null) event.put("token", token);
          view.challenge.invokeMethod("event", event, null);
          // verified, error and expired end the challenge and close the popup; other event types
          // leave it open.
          if ("verified".equals(type) || "error".equals(type) || "expired".equals(type))
            if (view.popup != null) view.popup.dismiss();
          break;
        }
      case 5:
        {
          MainActivity activity = (MainActivity) payload;
          ApiException profileError = (ApiException) extra;
          Exception ex = (Exception) host;
          activity.setBusy(false);
          // A null profileError leads to connecting with the existing profile; the banned check
          // reads ex, while the text shown otherwise comes from profileError.
          if (profileError == null) {
            activity.statusView.setText("刷新失败，使用未过期 Profile 连接…");
            activity.requestVpnAndConnect();
          } else if (ex instanceof ApiException && ((ApiException) ex).banned) {
            activity.statusView.setText("设备已被限制（DEVICE_BANNED），已停止重试");
          } else activity.statusView.setText(profileError.getMessage());
          break;
        }
      case 6:
        {
          Activity activity = (MainActivity) payload;
          String email = (String) extra;
          String password = (String) host;
          ApiClient panel = new ApiClient(activity, 7);
          String message;
          // Set true only after login returns, so inside the catch it tells a login failure from a
          // fetchProfile failure.
          boolean direct = false;
          try {
            panel.login(email, password);
            direct = true;
            panel.fetchProfile();
            int nodes = 0;
            String profileJson = ((SessionStore) panel.first).getProfileJson();
            if (profileJson != null)
              try {
                JSONObject data = new JSONObject(profileJson).optJSONObject("data");
                JSONArray list = data == null ? null : data.optJSONArray("nodes");
                // The count is the length of data.nodes; a missing data object or array gives 0,
                // and a parse error is logged and also leaves 0.
                nodes = list == null || list.length() == 0 ? 0 : list.length();
              } catch (Exception profileError) {
                Log.w("MI1980Panel", "read local node count failed", profileError);
              }
            message =
                nodes == 0 ? "登录成功，当前暂无可用节点；可先查看账户/套餐" : "登录成功，可以开始连接";
          } catch (ApiException ex) {
            // Example: login succeeds and fetchProfile throws; with isLoggedIn true the message
            // reports a profile failure, with it false an expired login, and if login itself
            // threw, a login failure.
            if (ex.banned) message = "设备已被限制（DEVICE_BANNED），已停止重试";
            else
              message =
                  direct && panel.isLoggedIn()
                      ? "登录成功，但 Profile 获取失败：" + ex.getMessage() + "；可查看账户/套餐或稍后刷新"
                      : (direct ? "登录状态失效：" : "登录失败：") + ex.getMessage();
          }
          // The result message is shown on the UI thread.
          activity.runOnUiThread(new UiTaskRunnable(4, activity, message));
          break;
        }
      default:
        {
          TunService service = (TunService) payload;
          Runnable task = (Runnable) extra;
          String name = (String) host;
          long startedAt = SystemClock.uptimeMillis();
          try {
            task.run();
          } catch (Exception error) {
            Log.e("MI1980Poc", "lifecycle " + name + " failed", error);
            try {
              service.shutdownVpn();
            } catch (Exception cleanupError) {
              Log.e("MI1980Poc", "lifecycle cleanup failed", cleanupError);
            }
            String status = "服务失败: " + error.getMessage();
            TunService.running = false;
            TunService.status = status;
            service.stopSelf();
            // The break leaves the switch, but finally runs first, so the counter is decremented
            // whether the task succeeds or throws.
            break;
          } finally {
            TunService.pendingTasks.decrementAndGet();
            Log.i(
                "MI1980Poc",
                "lifecycle "
                    + name
                    + " ms="
                    + (SystemClock.uptimeMillis() - startedAt)
                    + " thread="
                    + Thread.currentThread().getName());
          }
        }
    }
  }

  /**
   * Arguments go in the order payload, extra, host, unlike the first constructor's host, payload,
   * extra.
   */
  public DispatchTask(Object payload, Object extra, Object host, int kind) {
    this.kind = kind;
    this.payload = payload;
    this.extra = extra;
    this.host = host;
  }
}
