package core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** 测速时间记录：前台测速时间与各标签的最近测速时间（elapsedRealtime 毫秒）。 */
public final class LatencyCache {
    public long lastProbeAt;
    public final Map<String, Long> probeTimes = new HashMap<>();

    /** Tags probed less than 60 s before now, which a background probe skips; a stamp later than now counts as stale. */
    public HashSet<String> recentlyProbed(long now) {
        HashSet<String> recent = new HashSet<>();
        for (Map.Entry<String, Long> entry : probeTimes.entrySet()) {
            long at = entry.getValue();
            if (at <= now && now - at < 60000L) recent.add(entry.getKey());
        }
        return recent;
    }
}
