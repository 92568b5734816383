package core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** 测速时间记录：前台测速时间与各标签的最近测速时间（elapsedRealtime 毫秒）。 */
public final class LatencyCache {
    /** A tag probed less than this long ago is skipped by a background probe. */
    public static final long RECENT_WINDOW_MS = 60000L;
    public long lastProbeAt;
    public final Map<String, Long> probeTimes = new HashMap<>();

    /** Tags probed within the window before now; a stamp later than now counts as stale. */
    public HashSet<String> recentlyProbed(long now) {
        HashSet<String> recent = new HashSet<>();
        for (Map.Entry<String, Long> entry : probeTimes.entrySet()) {
            long at = entry.getValue();
            if (at <= now && now - at < RECENT_WINDOW_MS) recent.add(entry.getKey());
        }
        return recent;
    }
}
