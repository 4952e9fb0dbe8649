/*
 * Runs the report thread against a MockWebServer. It checks what one body holds and in what order,
 * that records stay until a 200 and that switched-off kinds stay unsent. It also checks gzip, and
 * HTTPS with a client certificate that is missing at first. record() fills the agent before
 * pointing it at the server, and stop() joins the thread so the lists can be checked afterwards.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetPaths;

@RunWith(RobolectricTestRunner.class)
public class ReportThreadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AnalyticsAgent agent = new AnalyticsAgent();
    /**
     * Answers with the queued responses in order.
     */
    private final MockWebServer server = new MockWebServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void shutdown() throws Exception {
        agent.stop();
        // These static flags outlive a test, so each run puts them back off.
        AnalyticsAgent.compressData = AnalyticsAgent.useHttps = AnalyticsAgent.useCertificate = false;
        server.shutdown();
    }

    // Starts the agent, records one of each kind, then points it at the server.
    private void record() {
        agent.start("app", context);
        agent.addStartView("home", null, 1, 0);
        agent.addEndView("home", 1);
        agent.trackPage("shop", "list", null);
        agent.endPageView("shop", "list");
        agent.addCustomEvent("buy", null);
        // Written last: rounds before this find no address and return, so the first POST carries
        // all the records.
        context.getSharedPreferences(AnalyticsPrefs.PREFS_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("reportServer", server.getHostName() + ":" + server.getPort()).commit();
    }

    private ReportThread stop() throws Exception {
        ReportThread thread = agent.reportThread;
        agent.stop();
        // Joining waits out the last round, so the lists checked afterwards no longer change.
        thread.join();
        return thread;
    }

    @Test
    public void recordsLeaveTheirListsOnlyWhenTheServerAnswers200() throws Exception {
        // A 500, then a 200; the identical second body shows that nothing was removed after the
        // 500.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        record();
        String first = server.takeRequest(10, SECONDS).getBody().readUtf8();
        assertEquals(first, server.takeRequest(10, SECONDS).getBody().readUtf8());
        String time = AnalyticsAgentTest.TIME;
        // The order is device, start view, end view, page, event; the page has duration 0 and no
        // params, and a null attribute map gives "[]".
        assertTrue(first, first.matches("4;[^\n]*\n0;home;home;" + time + ";1;0\n1;home;1;" + time
                + "\n3;shop;list;1;0;\n2;buy;" + time + ";\\[\\]\n"));
        ReportThread thread = stop();
        // After the 200, all four are empty.
        assertTrue(agent.startViews.isEmpty() && agent.endViews.isEmpty() && agent.customEvents.isEmpty()
                && thread.pageInfos.isEmpty());
    }

    @Test
    public void switchedOffRecordsStayUnsent() throws Exception {
        AnalyticsAgent.deviceInfoEnabled = AnalyticsAgent.eventEnabled = false;
        server.enqueue(new MockResponse());
        record();
        String body = server.takeRequest(10, SECONDS).getBody().readUtf8();
        // Restored here because shutdown() resets only compression, HTTPS and the certificate.
        AnalyticsAgent.deviceInfoEnabled = AnalyticsAgent.eventEnabled = true;
        // With device info and events off, the body starts at the start view and ends at the page
        // line.
        assertTrue(body, body.startsWith("0;home;") && body.endsWith("\n3;shop;list;1;0;\n"));
        stop();
        // The unsent event stays in its list.
        assertEquals(1, agent.customEvents.size());
    }

    @Test
    public void compressDataSendsGzip() throws Exception {
        AnalyticsAgent.compressData = true;
        server.enqueue(new MockResponse());
        record();
        RecordedRequest request = server.takeRequest(10, SECONDS);
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        // The body arrives gzipped, so it is unzipped before checking that it starts with the
        // device record and ends with the event.
        String body = new String(new GZIPInputStream(request.getBody().inputStream()).readAllBytes());
        assertTrue(body.startsWith("4;") && body.endsWith(";[]\n"));
    }

    @Test
    public void httpsNeedsTheClientCertificate() throws Exception {
        HeldCertificate serverCertificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HeldCertificate clientCertificate = new HeldCertificate.Builder().build();
        // The server demands a client certificate and accepts this client's.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate)
                .addTrustedCertificate(clientCertificate.certificate()).build().sslSocketFactory(), false);
        server.requireClientAuth();
        server.enqueue(new MockResponse());
        // The client trusts the server through the platform's default trust store.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", serverCertificate.certificate());
        String trustFile = folder.newFile().getPath();
        trust.store(new FileOutputStream(trustFile), "trust".toCharArray());
        System.setProperty("javax.net.ssl.trustStore", trustFile);
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");

        AnalyticsAgent.useHttps = AnalyticsAgent.useCertificate = true;
        AnalyticsAgent.setAppKey("key");
        // The client certificate file is written under this root only after the first rounds have
        // run.
        WidgetPaths.rootPath = folder.getRoot() + "/";
        record();
        Thread.sleep(1500);
        // With no certificate file, loading it throws each round, so nothing is sent and the event
        // is kept.
        assertEquals(0, server.getRequestCount());
        assertEquals(1, agent.customEvents.size());

        // The key store is sealed with the password EUtil derives from the app key set above.
        String password = EUtil.getCertificatePsw(context, "key");
        KeyStore client = KeyStore.getInstance("PKCS12");
        client.load(null, null);
        client.setKeyEntry("client", clientCertificate.keyPair().getPrivate(), password.toCharArray(),
                new Certificate[] {clientCertificate.certificate()});
        folder.newFolder("widget", "wgtRes");
        client.store(new FileOutputStream(WidgetPaths.rootPath + "widget/wgtRes/clientCertificate.p12"),
                password.toCharArray());
        // A later round retries the load, finds the file and completes the handshake.
        RecordedRequest request = server.takeRequest(10, SECONDS);
        assertNotNull(request);
        assertTrue(request.getBody().readUtf8().endsWith(";[]\n"));
    }
}
