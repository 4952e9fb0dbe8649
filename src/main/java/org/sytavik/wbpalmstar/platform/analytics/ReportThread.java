/*
 * Runs report rounds on its own thread until shutdown. Each round gathers the agent's start views,
 * end views, page entries and custom events into one body that send() POSTs, and each kind is
 * gated by an AnalyticsAgent static flag. The agent's lists are shared and are locked on
 * themselves while they are read or trimmed. After a 200, only the records counted into that body
 * are removed.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.sytavik.wbpalmstar.base.BDebug;

/**
 * Sends what the agent records to the analytics server. Each round, after a short pause, the
 * waiting records are POSTed as text, one a line, to the "reportServer" address (host:port) of
 * the AnalyticsPrefs.PREFS_SETTINGS preferences. A record leaves its list only when the server
 * answers 200; with no address set, nothing is sent and the records wait.
 */
final class ReportThread extends Thread {
    private static final long PAUSE = 1000L;
    /**
     * Volatile so the loop sees shutdown() from another thread; a round that is already sleeping
     * still reports once before the loop ends.
     */
    volatile boolean stopped = false;
    /**
     * Keyed as in "shop;list"; it is concurrent because the agent writes it while this thread
     * reads and removes.
     */
    final Map<String, PageInfo> pageInfos = new ConcurrentHashMap<String, PageInfo>();
    private final Context context;
    private final AnalyticsAgent agent;
    private final boolean useHttps;
    // collectErrorLog clears the device log, so its record is kept here until it is sent.
    private String crash;

    ReportThread(Context context, AnalyticsAgent agent, boolean useHttps) {
        this.context = context;
        this.agent = agent;
        this.useHttps = useHttps;
    }

    void shutdown() {
        stopped = true;
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(PAUSE);
                report();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                BDebug.d("debug", "report failed: " + e);
            }
        }
    }

    private void report() throws Exception {
        // Read every round, so an address stored after the thread starts is picked up.
        String server = context.getSharedPreferences(AnalyticsPrefs.PREFS_SETTINGS,
                Context.MODE_PRIVATE).getString("reportServer", null);
        if (server == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // The device record goes out only while startState is -1; a successful send sets it to 0,
        // so it is sent once.
        boolean device = AnalyticsAgent.deviceInfoEnabled && agent.startState == -1;
        if (device) {
            body.append(agent.getDeviceInfo()).append('\n');
        }
        // A crash record still waiting from a failed send is kept rather than collected again.
        if (AnalyticsAgent.crashReportEnabled && TextUtils.isEmpty(crash)) {
            crash = agent.collectErrorLog();
        }
        if (!TextUtils.isEmpty(crash)) {
            body.append(crash).append('\n');
        }
        boolean views = AnalyticsAgent.appStatusEnabled;
        // Each count is taken under that list's lock and says how many leading records went into
        // this body.
        int starts = views ? append(body, agent.startViews, "0;") : 0;
        int ends = views ? append(body, agent.endViews, "1;") : 0;
        // A snapshot, so only the entries that were sent are removed later.
        Map<String, PageInfo> pages = new HashMap<String, PageInfo>();
        if (AnalyticsAgent.pageTrackEnabled) {
            pages.putAll(pageInfos);
        }
        for (Map.Entry<String, PageInfo> page : pages.entrySet()) {
            PageInfo info = page.getValue();
            // Written as type;key;count;duration;params, for example "3;shop;list;1;0;" for an
            // ended page with no parameters.
            body.append(info.type).append(';').append(page.getKey()).append(';').append(info.count)
                    .append(';').append(info.duration).append(';').append(info.params).append('\n');
        }
        // Event records already carry their prefix, as in "2;buy;...", so none is added.
        int events = AnalyticsAgent.eventEnabled ? append(body, agent.customEvents, "") : 0;
        // An empty body sends nothing, and a failed send leaves every record for the next round.
        if (body.length() == 0 || !send(server, body.toString())) {
            return;
        }
        if (device) {
            agent.startState = 0;
        }
        crash = null;
        remove(agent.startViews, starts);
        remove(agent.endViews, ends);
        remove(agent.customEvents, events);
        for (Map.Entry<String, PageInfo> page : pages.entrySet()) {
            // The two-argument remove drops an entry only while it still maps to the same PageInfo
            // object, so an entry replaced during the send stays.
            pageInfos.remove(page.getKey(), page.getValue());
        }
    }

    // Appends the list's records, view values joined with ';', and returns how many there were.
    private static int append(StringBuilder body, List records, String type) {
        synchronized (records) {
            int count = records.size();
            for (int i = 0; i < count; i++) {
                Object record = records.get(i);
                // A String[] record is joined with ';', so the start view {home, home, time, 1, 0}
                // with "0;" becomes "0;home;home;time;1;0".
                body.append(type).append(record instanceof String[]
                        ? TextUtils.join(";", (String[]) record) : record).append('\n');
            }
            return count;
        }
    }

    private static void remove(List records, int count) {
        synchronized (records) {
            // Clears the leading count records, so records appended after counting stay; a count
            // of 0 removes nothing.
            records.subList(0, count).clear();
        }
    }

    private boolean send(String server, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL((useHttps ? "https://" : "http://")
                + server + "/analytics/report").openConnection();
        try {
            if (useHttps) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(CertificateConfig.getSocketFactory());
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            byte[] data = body.getBytes("UTF-8");
            if (AnalyticsAgent.compressData) {
                connection.setRequestProperty("Content-Encoding", "gzip");
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                gzip.write(data);
                // Closing the gzip stream writes its trailer before the bytes are taken.
                gzip.close();
                data = zipped.toByteArray();
            }
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // Only 200 counts as delivered; any other code, such as 500, leaves the records to be
            // resent.
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }
}
