/*
 * Runs one latency probe round at a time on a background thread and keeps per-tag results for
 * grouping. start() seeds latencyByTag with null for each tag and submits a BackgroundJob around a
 * new StandaloneProbe; reset() and awaitStop() cancel it and clear state; buildNodeLatency() reads
 * the map to pick a group's fastest node. State is shared with the worker, so reset, start and
 * buildNodeLatency are synchronized, while awaitStop releases the monitor before it blocks on the
 * task.
 */
package app.account;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.StandaloneProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 测速探测控制器。持有后台线程执行器和 StandaloneProbe 的生命周期。 */
public final class LatencyProbeController {
  /**
   * A single-thread executor runs submitted probe rounds one after another, never in parallel.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public StandaloneProbe probe;
  /**
   * Only assigned in start(); calling get() on a finished Future returns at once.
   */
  public Future task;
  public boolean testing;
  public String roundId = "";
  /**
   * Maps a tag to its delay in milliseconds; null means not yet measured, and a negative value is
   * skipped when choosing the best node.
   */
  public final HashMap latencyByTag = new HashMap<>();
  public String selectedTag = "";
  public long startTime;

  /** 取消当前探测；正在测速或 query 为 true 时清除本地状态。 */
  public final synchronized void reset(boolean query) {
    if (probe != null) probe.cancel();
    // When query is false and no round is testing, the probe is cancelled but the previous round's
    // results stay readable.
    if (testing || query) {
      testing = false;
      roundId = "";
      latencyByTag.clear();
      selectedTag = "";
      startTime = 0;
    }
  }

  public final synchronized void start(String roundId, JSONObject config) throws JSONException {
    // reset() only cancels the probe and does not clear this field, so start() refuses while an
    // earlier probe is still held rather than running two at once.
    if (probe != null) throw new IllegalStateException("上一轮测速正在结束，请稍后重试");
    latencyByTag.clear();
    selectedTag = "";
    startTime = 0;
    this.roundId = roundId;
    JSONArray tags = config.getJSONArray("tags");
    // Every tag starts as null, so buildNodeLatency reports testing rather than unknown while the
    // round runs.
    for (int i = 0; i < tags.length(); i++) {
      latencyByTag.put(tags.getString(i), null);
    }
    // getString throws JSONException if any of these keys is missing, after the map and roundId
    // have already been reset.
    String probeConfig = config.getString("config");
    String primaryUrl = config.getString("primary");
    String secondaryUrl = config.getString("secondary");
    StandaloneProbe createdProbe = Libbox.newStandaloneProbe();
    probe = createdProbe;
    testing = true;
    task =
        executor.submit(
            new BackgroundJob(
                this, createdProbe, probeConfig, primaryUrl, secondaryUrl, 2));
  }

  /** 重置状态，并最多等待 8 秒让当前任务结束。 */
  public final void awaitStop() throws InterruptedException, ExecutionException, TimeoutException {
    Future activeTask;
    synchronized (this) {
      reset(true);
      activeTask = task;
    }
    // A timeout after 8 seconds surfaces as TimeoutException; the wait happens after leaving the
    // synchronized block, so the lock is not held while get() blocks.
    if (activeTask != null) activeTask.get(8L, TimeUnit.SECONDS);
  }

  public final synchronized JSONObject buildNodeLatency(NodeGroup group, JSONArray nodes) throws JSONException {
    int bestDelay = Integer.MAX_VALUE;
    int bestIndex = -1;
    boolean anyTagFound = false;
    boolean anyKnownPing = false;
    ArrayList nodeIndexes = group.nodeIndexes;
    for (int i = 0, n = nodeIndexes.size(); i < n; i++) {
      int nodeIndex = (Integer) nodeIndexes.get(i);
      // Node ids become probe tags through NodeUtil.formatNodeTag; nodes whose tag is not in this
      // round are skipped entirely.
      String pingTag = NodeUtil.formatNodeTag(nodes.getJSONObject(nodeIndex).getLong("id"));
      if (!latencyByTag.containsKey(pingTag)) continue;
      anyTagFound = true;
      Integer ping = (Integer) latencyByTag.get(pingTag);
      if (ping == null) {
        // A pending null counts as in progress only while a round is testing.
        anyKnownPing = anyKnownPing || testing;
        continue;
      }
      // Strict less-than keeps the first node seen with the lowest delay when two tie.
      if (ping >= 0 && ping < bestDelay) {
        bestDelay = ping;
        bestIndex = nodeIndex;
      }
    }
    // Example: pings 120, null and -1 give delayMs 120 and ok; all null while testing gives
    // testing; only null or -1 after testing ends gives unreachable; no tag in the map at all
    // gives unknown.
    JSONObject result = new JSONObject()
            .put(
                "delayMs",
                bestDelay == Integer.MAX_VALUE ? JSONObject.NULL : Integer.valueOf(bestDelay))
            .put(
                "latencyState",
                    bestDelay != Integer.MAX_VALUE
                    ? "ok"
                    : (anyKnownPing
                        ? "testing"
                        : anyTagFound ? "unreachable" : "unknown"));
    if (bestIndex >= 0) {
      JSONObject bestNode = nodes.getJSONObject(bestIndex);
      result.put("displayNodeId", bestNode.getLong("id"));
      // latencyFactor is added only when the best node carries latency_factor_v2; otherwise the
      // key is absent.
      if (bestNode.has("latency_factor_v2")) {
        result.put("latencyFactor", bestNode.get("latency_factor_v2"));
      }
    }
    return result;
  }
}
