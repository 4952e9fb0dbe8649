/*
 * Checks the agent under Robolectric. It covers how loadAppStatus sets the static flags and the
 * layout of view, page, event, device and crash records. It also covers the stored background time
 * and the intents that start and stop PushService. The crash tests write the device log through
 * the LOGCAT_BUFFER file.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAgentTest {
    /**
     * Matches the yyyy-MM-dd HH:mm:ss form of AnalyticsUtil.currentTime(); ReportThreadTest uses
     * it too.
     */
    static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    private final Application context = RuntimeEnvironment.getApplication();
    private final AnalyticsAgent agent = new AnalyticsAgent();
    private final Path logBuffer = Paths.get(System.getenv("LOGCAT_BUFFER"));

    @After
    public void stop() {
        // Stops any report thread a test started.
        agent.stop();
    }

    @Test
    public void loadAppStatusSetsTheFlagsOnlyWithTheRightPassword() {
        // A wrong password must not switch compression on.
        AnalyticsAgent.loadAppStatus(context, "wrong");
        assertFalse(AnalyticsAgent.compressData);
        AnalyticsAgent.loadAppStatus(context, "appstatus-password");
        // The right password turns on every record kind and compression, but leaves HTTPS, the
        // certificate and forced update off.
        assertTrue(AnalyticsAgent.enabled && AnalyticsAgent.deviceInfoEnabled && AnalyticsAgent.eventEnabled
                && AnalyticsAgent.pageTrackEnabled && AnalyticsAgent.appStatusEnabled
                && AnalyticsAgent.crashReportEnabled && AnalyticsAgent.compressData);
        assertFalse(AnalyticsAgent.useHttps || AnalyticsAgent.useCertificate || AnalyticsAgent.forceUpdate);
        // The flags are static and outlive the test, so compression is switched back off.
        AnalyticsAgent.compressData = false;
    }

    @Test
    public void viewsAreRecorded() {
        // An empty name and a null title both become "application", and the record reads
        // name;title;time;1;2.
        agent.addStartView("", null, 1, 2);
        agent.addEndView("", 0);
        agent.addEndView("home", 3);
        assertTrue(String.join(";", (String[]) agent.startViews.get(0)).matches("application;application;" + TIME + ";1;2"));
        // The end view with an empty name is not recorded, so "home" makes the only entry.
        assertEquals(1, agent.endViews.size());
        assertTrue(String.join(";", (String[]) agent.endViews.get(0)).matches("home;3;" + TIME));
    }

    @Test
    public void endedPageReachesTheReportThread() throws Exception {
        agent.start("app", context);
        agent.trackPage("shop", "list", null);
        // A second trackPage of the same page raises count to 2, and params end up as this call's
        // map, "sort=price".
        agent.trackPage("shop", "list", Collections.singletonMap("sort", "price"));
        Thread.sleep(1100);
        agent.endPageView("shop", "list");
        PageInfo page = agent.reportThread.pageInfos.get("shop;list");
        assertEquals(2, page.count);
        assertEquals("sort=price", page.params);
        // After 1.1 seconds the duration is 1, in whole seconds.
        assertEquals(1, page.duration);
        agent.stop();
        // Ending a page after stop() must not throw.
        agent.endPageView("shop", "list");
    }

    @Test
    public void customEventIsRecorded() {
        agent.addCustomEvent("buy", Collections.singletonMap("item", "book"));
        // An event reads 2;name;time;[attributes].
        assertTrue(((String) agent.customEvents.get(0)).matches("2;buy;" + TIME + ";\\[item=book\\]"));
    }

    @Test
    public void backgroundTimeIsStoredAndReported() throws Exception {
        agent.start("app", context);
        agent.onAppActive();
        Thread.sleep(1100);
        agent.onAppBackground();
        // 1.1 seconds active store 1 as appTotalTime, which the device record carries as its field
        // 12, counting from 0.
        assertEquals(1, context.getSharedPreferences(AnalyticsPrefs.PREFS_SETTINGS, Context.MODE_PRIVATE).getLong("appTotalTime", -1));
        assertEquals("1", agent.getDeviceInfo().split(";")[12]);
    }

    @Test
    public void deviceInfoRecord() {
        AnalyticsAgent.setAppKey("key");
        agent.setAppVersion("2.0");
        agent.start("app;1", context);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Expects Robolectric's defaults, network "none" once the active network is cleared, and
        // the app id URL-encoded as in "key:app%3B1".
        assertTrue(agent.getDeviceInfo().matches("4;key;key;2.0;robolectric;Android 15;null;320\\*470;null;none;" + TIME
                + ";key:app%3B1;0;02:00:00:00:00:00;"));
    }

    @Test
    public void notifyPushServiceStartsAndStopsThePushService() {
        agent.start("app", context);
        // Type 1 sets the service running; type 0 sends it back to PENDING and makes it stop
        // itself.
        agent.notifyPushService(1);
        ServiceController<PushService> service = Robolectric
                .buildService(PushService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(PushState.RUNNING, PushService.state);
        agent.notifyPushService(0);
        Intent stop = shadowOf(context).getNextStartedService();
        assertEquals(0, stop.getIntExtra("type", -1));
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(PushState.PENDING, PushService.state);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        agent.stop();
        // Notifying after stop() must not throw.
        agent.notifyPushService(1);
    }

    @Test
    public void crashLinesBecomeTheCrashRecordAndLeaveTheLog() throws Exception {
        // Only the two AndroidRuntime lines of process 1234 enter the record; the ActivityManager
        // line is left out.
        Files.write(logBuffer, ("12-12 07:04:06.123 E/AndroidRuntime( 1234): FATAL EXCEPTION: main\n"
                + "12-12 07:04:06.124 I/ActivityManager(  99): Start proc\n"
                + "12-12 07:04:06.125 E/AndroidRuntime( 1234): Process: " + context.getPackageName() + "\n").getBytes());
        agent.start("app", context);
        // Robolectric's device clock, which collectErrorLog takes the year from, stands in 1970.
        assertEquals("5;1970-12-12 07:04:06;1.0;robolectric;Android 15;"
                + "{ FATAL EXCEPTION: main\n Process: " + context.getPackageName() + "\n}", agent.collectErrorLog());
        // Collecting empties the device log.
        assertEquals(0, Files.size(logBuffer));
    }

    @Test
    public void crashRecordNeedsAnExceptionAndReporting() throws Exception {
        Files.write(logBuffer, ("12-12 07:04:06.123 E/AndroidRuntime( 1234): Process: " + context.getPackageName()
                + "\n").getBytes());
        agent.start("app", context);
        // Without a FATAL EXCEPTION line there is no crash, which gives an empty string; with
        // errorReport off the result is null.
        assertEquals("", agent.collectErrorLog());
        context.getSharedPreferences(AnalyticsPrefs.PREFS_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean("errorReport", false).commit();
        assertNull(agent.collectErrorLog());
    }
}
