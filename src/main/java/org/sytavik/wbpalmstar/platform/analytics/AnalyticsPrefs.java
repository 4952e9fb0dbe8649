package org.sytavik.wbpalmstar.platform.analytics;

/**
 * Holds only the preferences file name; each key is read where it is used.
 */
public final class AnalyticsPrefs {
    // The preferences that hold the agent's settings: "appid", "appTotalTime", "errorReport" and
    // "reportServer", the analytics server's host:port.
    public static final String PREFS_SETTINGS = "analytics_settings";
}
