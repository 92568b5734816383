/*
 * Holds a pair of strings and offers static helpers that build device text within length limits.
 * Each helper passes through truncate, which strips line breaks and trims, uses a fallback when
 * the result is empty and caps the length.
 */
package app.account;

import android.os.Build;

import java.util.Locale;

/**
 * A pair of string values together with helpers that build a bounded device description.
 */
public final class DeviceInfo {
    public final String name;
    public final String value;

    public DeviceInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Manufacturer is capped at 48 and model at 64, then the joined text is trimmed and capped at
     * 120. For example, a blank manufacturer with model "Pixel" gives " Pixel", which becomes
     * "Pixel".
     */
    public static String deviceName() {
        return truncate(120, (truncate(48, Build.MANUFACTURER, "") + " " + truncate(64, Build.MODEL, "unknown")).trim(), "unknown");
    }

    public static String normalizeDeviceField(String value) {
        return truncate(128, value, "unknown").toLowerCase(Locale.ROOT);
    }

    /**
     * Null, or text that is empty after removing CR/LF and trimming, returns the fallback. Longer
     * text keeps its first limit characters.
     */
    public static String truncate(int limit, String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String cleaned = value.replaceAll("[\\r\\n]", "").trim();
        return cleaned.isEmpty() ? fallback : cleaned.length() <= limit ? cleaned : cleaned.substring(0, limit);
    }
}
