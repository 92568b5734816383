/*
 * Starts a latency test off the main thread and reports to a ChannelResult through mainHandler.
 * After checking that the request is still current, that no connection change is in flight and
 * that the user is logged in, it either asks the running tunnel's session to probe or, with the
 * tunnel stopped, builds a standalone probe config and starts latencyProber. Background tests are
 * throttled through latencyCache timestamps. Success posts StatusCallbackTask mode 2, a null
 * success; any exception is turned into a user error and posted as DispatchTask mode 1 with a
 * stage code.
 */
package app.account;

import android.os.SystemClock;

import app.channel.ChannelResult;
import app.panel.ApiClient;

import io.mi1980.poc.FlutterHostActivity;
import io.mi1980.poc.TunService;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 测速任务，结果回调投递到 mainHandler。 */
public final class LatencyTestTask implements Runnable {
    public final FlutterHostActivity activity;
    public final int generation;
    public final int sequence;
    public final boolean background;
    public final Set tags;
    public final ChannelResult callback;

    public LatencyTestTask(FlutterHostActivity activity, int generation, int sequence, boolean background, HashSet tags, ChannelResult callback) {
        this.activity = activity;
        this.generation = generation;
        this.sequence = sequence;
        this.background = background;
        this.tags = tags;
        this.callback = callback;
    }

    @Override
    public final void run() {
        FlutterHostActivity activity = this.activity;
        int generation = this.generation;
        int sequence = this.sequence;
        boolean background = this.background;
        Set tags = this.tags;
        ChannelResult callback = this.callback;
    try {
      // generation and sequence were captured when the task was created; if either host counter no
      // longer matches, the request is stale and is rejected.
      if (generation != activity.hostGeneration.get()
          || sequence != activity.bridgeAttempt.get()) {
        throw new IllegalStateException("测速已取消");
      }
      // An empty connectStage counts as idle, as do ready and failed; any other stage means a
      // connect or disconnect is under way.
      if (TunService.hasPendingTasks()
          || activity.vpnPermissionCallback != null
          || (!activity.connectStage.isEmpty()
              && !activity.connectStage.equals("ready")
              && !activity.connectStage.equals("failed"))) {
        throw new IllegalStateException("连接正在切换，请稍后测速");
      }
      ApiClient client = new ApiClient(activity, 7);
      if (!client.isLoggedIn()) throw new IllegalStateException("请先登录");
      LatencyTracker session = TunService.displaySession;
      // With the tunnel stopped the profile is refreshed first; any exception from that call lands
      // in the catch below and is reported.
      if (!TunService.running) FlutterHostActivity.refreshOrThrow(client, false);
      if (TunService.running) {
        if (session == null) throw new IllegalStateException("测速服务尚未就绪，请稍后重试");
        // A foreground request always probes and stamps the time, so a background request within
        // the following 60 seconds is skipped.
        if (!background) {
          session.requestProbe(true);
          long now = SystemClock.elapsedRealtime();
          synchronized (activity.latencyCache) {
            activity.latencyCache.lastProbeAt = now;
          }
        } else {
          long now = SystemClock.elapsedRealtime();
          boolean probe;
          // 后台测速至少间隔 60 秒；时钟回退时也重新测速
          synchronized (activity.latencyCache) {
            // Example: last probe at 100000 ms and now 130000 gives a gap of 30000, so no probe;
            // at 170000 the gap is 70000, so it probes and stores 170000.
            probe = now - activity.latencyCache.lastProbeAt >= 60000L
                  || now < activity.latencyCache.lastProbeAt;
            if (probe) activity.latencyCache.lastProbeAt = now;
          }
          if (probe) session.requestProbe(false);
        }
      } else {
        // With no tunnel running, the probe is built from the stored profile, the chosen key and
        // the requested tags.
        SessionStore store = (SessionStore) client.first;
        String profileGeneration = store.getProfileGeneration();
        long timestamp = SystemClock.elapsedRealtime();
        JSONObject request = null;
        try {
          request = CoreConfigs.buildLatencyTestConfig(
              store.getProfileJson(),
              store.getChoiceKey(),
              tags,
              background ? activity.latencyCache.recentlyProbed(timestamp) : null);
        } catch (
            ValidationException exception) {
          // A ValidationException fails a foreground test, but in the background it leaves request
          // null and the task reports success without probing.
          if (!background) throw exception;
        }
        if (request != null) {
          // Holding latencyProber's monitor makes the staleness check and start() one step for
          // callers that lock it; the profile generation check also rejects a profile that changed
          // while the config was being built.
          synchronized (activity.latencyProber) {
            if (generation != activity.hostGeneration.get()
                || sequence != activity.bridgeAttempt.get()
                || !profileGeneration.equals(store.getProfileGeneration())) {
              throw new IllegalStateException("测速已取消");
            }
            // start() throws IllegalStateException while an earlier round's probe is still held,
            // and that is reported like any other error.
            activity.latencyProber.start(profileGeneration, request);
            JSONArray usedTags = request.getJSONArray("tags");
            synchronized (activity.latencyCache) {
              for (int i = 0; i < usedTags.length(); i++) {
                // Every tag actually used gets the same timestamp, taken before the config was
                // built.
                activity.latencyCache.probeTimes.put(usedTags.getString(i), timestamp);
              }
            }
          }
        }
      }
      activity.mainHandler.post(
          new StatusCallbackTask(callback, 2));
    } catch (Exception ex) {
      Exception error = AppUpdater.toUserError(ex);
      // ApiExceptions get a stage from AppUpdater.errorCode; every other error uses probe.
      String stage = error instanceof ApiException
            ? AppUpdater.errorCode((ApiException) error)
            : "probe";
      activity.mainHandler.post(
          new DispatchTask(
              callback, stage, error, 1));
    }
  }
}
