package org.sytavik.wbpalmstar.widgetone.dataservice;

/**
 * Paths are built by appending to rootPath, so it needs the trailing "/".
 */
public final class WidgetPaths {
    // The widget root folder, ending in "/"; the app sets it to where its widgets lie.
    public static String rootPath = "/sdcard/widgetone/";
}
