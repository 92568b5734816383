/*
 * Process-wide cooldown state kept in static fields. Reset and the remaining-time read are
 * synchronized on the class.
 */
package app.account;

import java.util.HashMap;

public abstract class RequestCooldown {
    private static final long COOLDOWN_MILLIS = 60_000L;

    // 冷却期起点（毫秒），-1 表示未处于冷却期
    public static long cooldownStart = -1;
    public static int count;
    public static final HashMap entries = new HashMap<>();
    public static int lastIndex = -1;

    // 清空冷却状态
    public static synchronized void reset() {
        cooldownStart = -1;
        entries.clear();
    }
    
    // 返回冷却期剩余毫秒数，不在冷却期时返回 0
    public static synchronized long remainingCooldown(long now) {
        if (cooldownStart < 0 || now < cooldownStart) return 0;
        // For example, a start of 10,000 and a now of 25,000 leave 60,000 − 15,000 = 45,000 ms. A
        // now earlier than the start returns 0.
        long remaining = COOLDOWN_MILLIS - (now - cooldownStart);
        return remaining > 0 ? remaining : 0;
    }
}
