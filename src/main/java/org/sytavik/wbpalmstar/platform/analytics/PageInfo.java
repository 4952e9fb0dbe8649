package org.sytavik.wbpalmstar.platform.analytics;

final class PageInfo {
    int type;
    long startTime;
    /**
     * Counts trackPage calls; two calls for "shop;list" give 2.
     */
    int count;
    String params;
    // Whole seconds from the last trackPage to the last endPageView.
    long duration;
}
