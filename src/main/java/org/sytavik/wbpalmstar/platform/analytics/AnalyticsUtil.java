package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

final class AnalyticsUtil {

    // URL encoding keeps ';' and ',' out of the records.
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String currentTime() {
        // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.US keeps ASCII
        // digits whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // The entries as "key=value" joined with ','; empty for null or an empty map.
    static String formatAttributes(Map attributes) {
        return attributes == null ? "" : TextUtils.join(",", attributes.entrySet());
    }

    // The app id that start() stores in those preferences.
    static String readSetting(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("appid", null);
    }

    // The active network's type name, such as "WIFI" or "MOBILE", or "none" when not connected.
    static String getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "none" : info.getTypeName();
    }

    static String joinValues(String[] values) {
        // Values are joined as they are, so a ',' inside one is not escaped here.
        return TextUtils.join(",", values);
    }
}
