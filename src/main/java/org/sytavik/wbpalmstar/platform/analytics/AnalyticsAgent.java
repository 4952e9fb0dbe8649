/*
 * Records app usage analytics and builds report lines for a background ReportThread to send.
 * loadAppStatus sets static feature flags from an encrypted hex resource, and enabled gates start
 * and every recording method. start() sets the context, session id and thread, and stop() clears
 * them, so methods that need the context do nothing or return null outside that window. Views and
 * events are kept in public lists, and finished pages are put into the thread's pageInfos map.
 * Report lines are semicolon-separated and begin with a type digit: 2 for events, 4 for device
 * info, 5 for crashes.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.platform.crypto.DataCipher;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetPaths;

public final class AnalyticsAgent {
    private static String appKey;
    /**
     * A character's index here is its nibble value. Only uppercase digits match, and any other
     * character gives -1.
     */
    private static String HEX_DIGITS = "0123456789ABCDEF";
    public static boolean enabled = true;
    public static boolean deviceInfoEnabled = true;
    public static boolean appStatusEnabled = true;
    public static boolean pageTrackEnabled = true;
    public static boolean eventEnabled = true;
    public static boolean crashReportEnabled = true;
    public static boolean useHttps = false;
    public static boolean compressData = false;
    public static boolean useCertificate = false;
    public static boolean forceUpdate = false;
    public int pushStatus = -1;
    private String appVersion;
    public int startState;
    /**
     * Null before start() and after stop(). start() creates a new thread only while this is null.
     */
    ReportThread reportThread = null;
    /**
     * Each entry is a string "2;label;time;[attributes]".
     */
    List customEvents = new ArrayList();
    /**
     * Keyed by "category;pageName". A PageInfo is kept across repeated tracking of the same page,
     * so its count keeps growing.
     */
    private Map pageTimers = new HashMap();
    /**
     * Each entry is a String[5] of pageId, viewName, time, startType and locationType. Writers
     * lock on the list itself.
     */
    public List startViews = new ArrayList();
    public List endViews = new ArrayList();
    /**
     * Foreground time in whole seconds, summed over active and background cycles of this instance.
     */
    private long appTotalTime;
    private long activeStartTime;
    private Context context;
    public String pushToken = null;
    public String encodedAppId;
    /**
     * Used when the "errorReport" preference has never been stored.
     */
    private boolean errorReportDefault = true;
    /**
     * Set only on the first start(), so stop and start again on the same instance keep the same
     * session id.
     */
    private String sessionId;

    /**
     * Saves the requested state as "localPushMes", then sends it to PushService only when it
     * changes the service's current state. A request for 1 goes out only if the stored "pushMes"
     * is also "1" and the service is PENDING. Any other request goes out only while the service is
     * RUNNING.
     */
    public final void notifyPushService(int state) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context
                .getSharedPreferences("saveDate",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("localPushMes", String.valueOf(state));
        editor.commit();
        // With no stored "pushMes", the requested state itself is the default, so a request for 1
        // counts as allowed.
        String pushState = preferences.getString("pushMes",
                String.valueOf(state));
        if (state == 1 && "1".equals(pushState)) {
            if (PushService.state == PushState.PENDING) {
                Intent intent = new Intent(context, PushService.class);
                intent.putExtra("type", state);
                context.startService(intent);
            }
        } else {
            if (PushService.state == PushState.RUNNING) {
                Intent intent = new Intent(context, PushService.class);
                intent.putExtra("type", state);
                context.startService(intent);
            }
        }

    }

    /**
     * Static and shared by all instances. start() and getDeviceInfo read it, so set it before
     * calling them.
     */
    public static void setAppKey(String appKey) {
        AnalyticsAgent.appKey = appKey;
    }

    public AnalyticsAgent() {

    }

    /**
     * Turns the "appstatus" resource into bytes, two hex characters per byte, then decrypts them
     * and splits the text on commas into flag fields. Flags only move away from their defaults and
     * are never reset. Any exception, including a string with fewer than ten fields, ends parsing
     * silently and keeps the flags set so far.
     */
    public static void loadAppStatus(Context context, String certificatePsw) {
        try {
            String data = ResoureFinder.getInstance().getString(context,
                    "appstatus");
            // An odd trailing character is ignored. Example: "4A" gives (4 << 4) | 10 = 74.
            int length = data.length() / 2;
            byte[] bytes = new byte[length];
            for (int i = 0, j = 0; i < length; i++, j += 2) {
                bytes[i] = (byte) (HEX_DIGITS.indexOf(data.charAt(j)) << 4 | HEX_DIGITS
                        .indexOf(data.charAt(j + 1)));
            }
            bytes = DataCipher.decrypt(bytes, bytes.length,
                    certificatePsw);// 解密
            String strData = new String(bytes);
            String[] strArray = strData.split(",");
            if (strArray == null || strArray.length == 0) {
                return;
            }
            // A "0" in field 0 turns all analytics off and skips the remaining fields.
            if ("0".equals(strArray[0])) {
                enabled = false;
                return;
            }
            // In fields 1 to 5, "0" turns a feature off. In fields 6 to 9, "1" turns an option on.
            if ("0".equals(strArray[1])) {
                deviceInfoEnabled = false;
            }
            if ("0".equals(strArray[2])) {
                eventEnabled = false;
            }
            if ("0".equals(strArray[3])) {
                pageTrackEnabled = false;
            }
            if ("0".equals(strArray[4])) {
                appStatusEnabled = false;
            }
            if ("0".equals(strArray[5])) {
                crashReportEnabled = false;
            }
            if ("1".equals(strArray[6])) {
                useHttps = true;
            }
            if ("1".equals(strArray[7])) {
                compressData = true;
            }
            if ("1".equals(strArray[8])) {
                useCertificate = true;
            }
            if ("1".equals(strArray[9])) {
                forceUpdate = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * 获得设备的序列号
     */
    private static String getDeviceSerial() {
        // Reads the serial property through reflection on android.os.SystemProperties. Returns
        // null if any step throws.
        String serial = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
            System.out.println(serial);
        } catch (Exception ignored) {
        }

        return serial;
    }

    // 开始统计服务
    public final void start(String appId, Context context) {

        if (enabled) {
            // This flag comes from loadAppStatus, so that call must come first for the certificate
            // branch to run.
            if (useCertificate) {
                // 配置客户端证书
                String certificateFileName = WidgetPaths.rootPath
                        + "widget/wgtRes/"
                        + "clientCertificate.p12";
                CertificateConfig.init(useCertificate, EUtil.getCertificatePsw(context, appKey), certificateFileName);
            } else {
                CertificateConfig.init(useCertificate, null, null);
            }
            encodedAppId = AnalyticsUtil.encode(appId);

            this.context = context;
            if (sessionId == null) {
                sessionId = AnalyticsUtil.currentTime();
            }
            // On the first start the thread is created and started. A later start with the thread
            // still present clears its stopped flag instead of creating a second thread. After
            // stop() the field is null, so a new thread is built.
            if (reportThread == null) {
                reportThread = new ReportThread(context, this, useHttps);
                startState = -1;
                BDebug.d("debug", "startWithAppKey == startWithAppKey");
                reportThread.start();
            } else {
                startState = -1;
                reportThread.stopped = false;
            }
            // Stores the static appKey under "appid", not the appId passed in.
            SharedPreferences.Editor editor = this.context.getSharedPreferences(
                    AnalyticsPrefs.PREFS_SETTINGS, Context.MODE_PRIVATE).edit();
            editor.putString("appid", appKey);
            editor.commit();
        }
    }

    public final void stop() {
        // shutdown() comes first, and interrupt() then breaks any sleep or wait the thread is in.
        // Clearing context makes collectErrorLog and getDeviceInfo return null, and
        // onAppBackground stops saving its total.
        if (reportThread != null) {
            try {
                reportThread.shutdown();
                reportThread.interrupt();
                reportThread = null;
                context = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * @param pageId    页面ID，为空时使用"application"
     * @param viewName  用来显示的页面名称 可空，为空时自动取pageId的值
     * @param startType 添加该值来区分页面状态
     */
    public final void addStartView(String pageId, String viewName,
                                   int startType, int locationType) {
        // An empty pageId becomes "application", and an empty viewName takes the page id.
        if (enabled) {
            String[] values = new String[5];
            values[0] = TextUtils.isEmpty(pageId) ? "application" : pageId;
            values[1] = TextUtils.isEmpty(viewName) ? values[0] : viewName;
            values[2] = AnalyticsUtil.currentTime();
            values[3] = String.valueOf(startType);
            values[4] = String.valueOf(locationType);
            BDebug.d("debug", "setStartView == " + pageId + "==" + viewName);
            synchronized (startViews) {
                startViews.add(values);
            }
        }
    }

    /**
     * @param pageId  页面ID，为空时不记录
     * @param endType 添加该值来区别页面状态
     */
    public final void addEndView(String pageId, int endType) {
        // Records are dropped when pageId is empty. The field order differs from start views: id,
        // end type, then time.
        if (enabled && !TextUtils.isEmpty(pageId)) {
            String[] values = new String[3];
            values[0] = pageId;
            values[1] = String.valueOf(endType);
            values[2] = AnalyticsUtil.currentTime();
            BDebug.d("debug", "setEndView == " + pageId);
            synchronized (endViews) {
                endViews.add(values);
            }
        }
    }

    /**
     * 追踪并开始记录页面运行相关信息
     *
     * @param category   类别
     * @param pageName   页面的名字
     * @param extraParam 附加参数
     */
    @SuppressWarnings("unchecked")
    public final void trackPage(String category, String pageName, Map extraParam) {
        // Tracking an existing page again restarts its timer, adds one to count and replaces
        // params. type is always set to 3.
        if (enabled) {
            PageInfo pageInfo = (PageInfo) pageTimers.get(category + ";"
                    + pageName);
            if (pageInfo == null) {
                pageInfo = new PageInfo();
                pageTimers.put(category + ";" + pageName, pageInfo);
            }
            pageInfo.type = 3;
            pageInfo.startTime = System.currentTimeMillis();
            pageInfo.count += 1;
            pageInfo.params = AnalyticsUtil.formatAttributes(extraParam);
        }
    }

    /**
     * Ends a page started by trackPage. The entry stays in pageTimers, so the thread's map and
     * pageTimers hold the same PageInfo, and a later trackPage changes the object already queued.
     */
    @SuppressWarnings("unchecked")
    public final void endPageView(String category, String pageName) {
        if (enabled) {
            PageInfo pageInfo = (PageInfo) pageTimers
                    .get(category + ";" + pageName);
            if (pageInfo != null) {
                // Duration is in whole seconds, truncated. For example, 2999 ms gives 2. Before
                // start or after stop there is no reportThread, and the page is not reported.
                pageInfo.duration = ((System.currentTimeMillis() - pageInfo.startTime) / 1000L);
                if (reportThread != null) {
                    reportThread.pageInfos.put(category + ";" + pageName, pageInfo);
                }
            }
        }
    }

    public final void addCustomEvent(String label, Map attributes) {
        if (enabled) {
            customEvents.add("2;" + label + ";" + AnalyticsUtil.currentTime() + ";["
                    + AnalyticsUtil.formatAttributes(attributes) + "]");
        }
    }

    /**
     * Marks the start of a foreground span. onAppBackground measures from this time.
     */
    public final void onAppActive() {
        if (enabled) {
            activeStartTime = System.currentTimeMillis();
            Log.d("debug", "setAppBecomeActive");
        }
    }

    public final void setAppVersion(String value) {
        this.appVersion = value;
    }

    // 何时进入后台
    public final void onAppBackground() {
        // Adds whole seconds, truncated. Example: active at 10000 ms and background at 75500 ms
        // adds 65. The running total of this instance replaces the stored value, which is saved
        // only while a context is set.
        if (enabled) {
            appTotalTime += (System.currentTimeMillis() - activeStartTime) / 1000L;
            if (context != null) {
                SharedPreferences.Editor editor = context
                        .getSharedPreferences(AnalyticsPrefs.PREFS_SETTINGS,
                                Context.MODE_PRIVATE).edit();
                editor.putLong("appTotalTime", appTotalTime);
                editor.commit();
                Log.d("debug", "setAppBecomeBackground m_currentAppTime  =="
                        + appTotalTime);
            }
        }
    }

    /**
     * Returns null without a context or when the "errorReport" preference is false. Returns ""
     * when no crash is found. Otherwise returns "5;stamp;version;model;Android release;{logs}". It
     * dumps this package's AndroidRuntime error lines from logcat and then clears logcat, so a
     * later call does not see the same lines.
     */
    public final String collectErrorLog() {
        String crashRecord = "";
        String toStamp = null;
        if (context == null) {
            return null;
        } else {
            SharedPreferences preferences = context.getSharedPreferences(
                    AnalyticsPrefs.PREFS_SETTINGS, Context.MODE_PRIVATE);
            boolean hasReport = preferences.getBoolean("errorReport",
                    errorReportDefault);
            if (!hasReport) {
                return null;
            }
            try {
                String PACKAGE_NAME = context.getPackageName();
                List commandLine = new ArrayList();
                commandLine.add("logcat");
                commandLine.add("-d");
                commandLine.add("-v");
                commandLine.add("time");
                commandLine.add("-s");
                commandLine.add("AndroidRuntime:E");
                commandLine.add("-p");
                commandLine.add(PACKAGE_NAME);
                String[] command = (String[]) commandLine
                        .toArray(new String[commandLine.size()]);
                Process process = Runtime.getRuntime().exec(command);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()),
                        1024);
                String line;
                String logs = "";
                Time time = new Time();
                time.setToNow();
                boolean hasException = false;
                boolean hasPackage = false;
                while ((line = reader.readLine()) != null) {
                    // Skips the buffer header lines that logcat prints.
                    if (line.indexOf("------- beginning") > 0) {
                        continue;
                    } else if (line.indexOf("):") > 0) {
                        int idx = line.indexOf(")");
                        if (toStamp == null) {
                            int idx2 = line.substring(0, idx).indexOf(".");
                            toStamp = time.year + "-"
                                    + line.substring(0, idx2);
                        }
                        line = line.substring(idx + 2);
                    }
                    if (line.indexOf("thread attach failed") < 0) {
                        logs += line + '\n';
                    }
                    // Once set, each flag stays true for the rest of the read.
                    if (!hasException) {
                        hasException = line.toLowerCase().indexOf(
                                "exception") >= 0;
                    }
                    if (!hasPackage) {
                        hasPackage = line.indexOf(PACKAGE_NAME) >= 0;
                    }
                }
                reader.close();
                process.destroy();
                // A record is built only when the log mentions both an exception and this package
                // name.
                if (logs.length() > 0 && hasException && hasPackage) {
                    PackageManager pManager = context.getPackageManager();
                    try {
                        PackageInfo pInfo = pManager.getPackageInfo(
                                context.getPackageName(),
                                PackageManager.GET_CONFIGURATIONS);
                        crashRecord = "5;" + toStamp + ";" + pInfo.versionName
                                + ";" + Build.MODEL + ";Android "
                                + Build.VERSION.RELEASE + ";{" + logs + "}";
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Clearing runs only when reading succeeded. If an exception comes first, logcat
                // is left as it was.
                Process clear = Runtime.getRuntime().exec("logcat -c");
                clear.waitFor();
                clear.destroy();
            } catch (Exception e) {
                // 读取失败时返回已收集的结果
            }
            return crashRecord;

        }
    }

    /**
     * Returns null without a context, otherwise one "4;" line. The total time comes from
     * preferences, so it is the value last saved by onAppBackground, not the in-memory field.
     */
    public final String getDeviceInfo() {
        String deviceInfo = null;
        if (context != null) {
            SharedPreferences sharedPreferences = context
                    .getSharedPreferences(AnalyticsPrefs.PREFS_SETTINGS,
                            Context.MODE_PRIVATE);
            String serial = getDeviceSerial();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            String screenSize = metrics.widthPixels + "*" + metrics.heightPixels;
            TelephonyManager simManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String operatorName;
            // When the SIM is ready, a few network operator codes map to fixed names, and any
            // other code falls back to the SIM's own operator name. Otherwise the name is
            // "unKnown".
            if (simManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String networkOperator = simManager.getNetworkOperator();
                if (networkOperator.equals("46000") || networkOperator.equals("46002")) {
                    operatorName = "\u4e2d\u56fd\u79fb\u52a8";
                } else if (networkOperator.equals("46001")) {
                    operatorName = "\u4e2d\u56fd\u8054\u901a";
                } else if (networkOperator.equals("46003")) {
                    operatorName = "\u4e2d\u56fd\u7535\u4fe1";
                } else {
                    operatorName = simManager.getSimOperatorName();
                }
            } else {
                operatorName = "unKnown";
            }
            // Field order: appKey, stored settings, appVersion, model, OS release, device id,
            // screen size, operator, network type, session id, "appKey:encodedAppId", total time,
            // Wi-Fi MAC and serial.
            deviceInfo = "4;"
                    + appKey
                    + ";"
                    + AnalyticsUtil.readSetting(context,
                    AnalyticsPrefs.PREFS_SETTINGS) + ";" + appVersion + ";" + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";" + simManager.getDeviceId() + ";" + screenSize + ";" + operatorName + ";" + AnalyticsUtil.getNetworkType(context) + ";" + sessionId + ";"
                    + AnalyticsUtil.joinValues(new String[] { appKey + ":" + encodedAppId }) + ";"
                    + sharedPreferences.getLong("appTotalTime", 0L) + ";"
                    + ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress() + ";" + serial;
        }
        return deviceInfo;
    }
}
