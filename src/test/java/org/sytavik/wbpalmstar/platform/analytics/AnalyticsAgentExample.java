/*
 * Drives the agent the way an app would, then waits for report rounds before stopping it.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: the app's part, reporting to stubs/ReportServer.java on localhost at the
 * port given with -Dport (8080 by default). Run: mvn test -Dtest=AnalyticsAgentExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAgentExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A crash in the device log (stubs/logcat), for the "5;" record.
        Files.write(Paths.get(System.getenv("LOGCAT_BUFFER")),
                ("12-12 07:04:06.123 E/AndroidRuntime( 1234): FATAL EXCEPTION: main\n"
                        + "12-12 07:04:06.124 E/AndroidRuntime( 1234): java.lang.IllegalStateException at "
                        + context.getPackageName() + ".MainActivity.onCreate\n").getBytes());
        // With this password, loadAppStatus turns on the record kinds and compression, as
        // AnalyticsAgentTest checks.
        AnalyticsAgent.loadAppStatus(context, "appstatus-password");
        AnalyticsAgent.setAppKey("example-key");
        context.getSharedPreferences(AnalyticsPrefs.PREFS_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("reportServer", "localhost:" + System.getProperty("port", "8080")).commit();
        AnalyticsAgent agent = new AnalyticsAgent();
        agent.setAppVersion("1.0");
        agent.start("example-app", context);
        agent.onAppActive();
        // Two start views, one tracked and ended page, two events and one end view join the device
        // and crash records in the report.
        agent.addStartView("home", "Home", 1, 0);
        agent.addStartView("cart", "Cart", 1, 0);
        agent.trackPage("shop", "list", Collections.singletonMap("sort", "price"));
        agent.endPageView("shop", "list");
        agent.addCustomEvent("search", Collections.singletonMap("query", "books"));
        agent.addCustomEvent("buy", null);
        agent.addEndView("home", 2);
        agent.onAppBackground();
        // ReportThread pauses one second before each round, so two seconds leave time for at least
        // one send.
        Thread.sleep(2000);
        agent.stop();
    }
}
