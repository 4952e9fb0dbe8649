/*
 * The push service's states, which PushService.onStartCommand switches between.
 */
package org.sytavik.wbpalmstar.platform.analytics;

enum PushState {
    PENDING, RUNNING
}
