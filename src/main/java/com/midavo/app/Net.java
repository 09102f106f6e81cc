/*
 * Classifies the active network as a string, and onWifi is built on that result.
 */
package com.midavo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network-type helper based on getActiveNetworkInfo. */
public class Net {

    /** "wifi", "mobile", "none", or "unknown". Never throws. */
    public static String type(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A network that exists but is not connected counts as none.
            if (ni == null || !ni.isConnected()) return "none";
            int t = ni.getType();
            // Ethernet is reported as wifi, so onWifi is also true on wired links. Any other
            // connected type becomes mobile.
            if (t == ConnectivityManager.TYPE_WIFI
                    || t == ConnectivityManager.TYPE_ETHERNET) return "wifi";
            return "mobile";
        } catch (Throwable t) { return "unknown"; }
    }

    /** True when the active network is Wi-Fi or Ethernet. */
    public static boolean onWifi(Context c) { return "wifi".equals(type(c)); }
}
