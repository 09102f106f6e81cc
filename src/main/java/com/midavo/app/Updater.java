/*
 * Checks for a newer release. check starts a daemon thread; fetch reads the installed versionCode
 * and downloads the "versionUrl" setting (VERSION_URL by default) through get; parse builds an Info only when the remote versionCode is
 * higher. The result is posted to the main looper as found or none. Every failure, whether
 * network, non-200 status, oversized or malformed JSON, or no newer version, collapses to null.
 * Relative APK and bundle names are resolved against the directory of the JSON file.
 */
package com.midavo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Version check: reads the version JSON and reports an update when its versionCode
 *  is higher than the installed one.

 *  JSON fields: versionCode, versionName, apk / apk_url (name/url), sha256, size,
 *  and optionally bundle, bundleSha, bundleBuild. */
public class Updater {

    public static final String VERSION_URL =
            "https://updates.example/midavo-version.json";

    public static class Info {
        /**
         * The string fields default to empty, so callers need not null-check them; code and size
         * start at 0.
         */
        public int code; public String name; public String url; public String sha; public long size;
        // Optional data bundle, separate from the APK
        public String bundle; public String bundleSha; public String bundleBuild;
        public Info() { name = ""; url = ""; sha = ""; bundle = ""; bundleSha = ""; bundleBuild = ""; }
    }

    public static int currentCode(Context ctx) {
        // If the lookup fails, the result is 0, so any positive remote versionCode counts as
        // newer.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }

    public static String currentName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return "?"; }
    }

    /** Returns null unless the JSON describes a version newer than current.
     *  Relative apk/bundle names are resolved against the directory of jsonUrl. */
    public static Info parse(String json, String jsonUrl, int current) {
        if (json == null) return null;
        json = json.trim();
        // Rejects a non-object body, such as an HTML error page, before parsing.
        if (json.length() == 0 || json.charAt(0) != '{') return null;   // Not a JSON object
        try {
            JSONObject o = new JSONObject(json);
            int code = o.optInt("versionCode", 0);
            // An equal code counts as no update.
            if (code <= current) return null;   // No update available
            Info info = new Info();
            info.code = code;
            info.name = o.optString("versionName", "");
            info.sha = o.optString("sha256", "");
            info.size = o.optLong("size", 0);
            String apk = o.optString("apk", "");
            // The apk key is tried first, then apk_url, then the default file name.
            if (apk.length() == 0) apk = o.optString("apk_url", "midavo-adhan.apk");
            if (apk.startsWith("http://") || apk.startsWith("https://")) info.url = apk;
            else {
                if (jsonUrl == null) return null;
                // A base URL with no slash makes the APK location unresolvable, and the whole
                // result is dropped.
                int s = jsonUrl.lastIndexOf('/'); if (s < 0) return null;
                // A JSON file at "/dir/v.json" with apk "x.apk" gives "/dir/x.apk".
                info.url = jsonUrl.substring(0, s + 1) + apk;   // Build full path relative to json file directory
            }
            // If URL has no parameters, attach the versionCode as a query
            if (info.url.indexOf('?') < 0) info.url += "?v=" + code;

            String bundle = o.optString("bundle", "");
            if (bundle.length() > 0) {
                if (bundle.startsWith("http://") || bundle.startsWith("https://")) info.bundle = bundle;
                else if (jsonUrl != null) {
                    int s = jsonUrl.lastIndexOf('/');
                    if (s > 0) info.bundle = jsonUrl.substring(0, s + 1) + bundle;
                }
                // These fields are read whenever a bundle name is present, even if its URL could
                // not be resolved.
                info.bundleSha = o.optString("bundleSha", "");
                info.bundleBuild = o.optString("bundleBuild", "");
            }
            return info;
        } catch (Throwable t) { return null; }
    }

    /** Get and parse version info from network. */
    public static Info fetch(Context ctx) {
        int current = currentCode(ctx);
        String url = versionUrl(ctx);
        try { return parse(get(url), url, current); }
        catch (Throwable t) { return null; }
    }

    /** The "versionUrl" setting, VERSION_URL by default, so a run can point the check elsewhere. */
    static String versionUrl(Context ctx) { return new Prefs(ctx).getString("versionUrl", VERSION_URL); }

    /** Callback for version check results. Always on main thread. */
    public interface Check { void none(boolean reached); void found(Info info); }

    /** Version check in background; the result is posted to the main thread. */
    public static void check(final Context ctx, final Check cb) {
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                final String url = versionUrl(ctx);
                final String body = get(url);
                final Info info = parse(body, url, currentCode(ctx));
                // The server counts as reached whenever it answered 200, even with nothing newer.
                final boolean reached = (body != null);
                // Posting through a main-looper Handler makes both callbacks run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { if (info == null) cb.none(reached); else cb.found(info); }
                });
            }
        });
        // As a daemon, the thread does not keep the JVM from exiting while a request hangs.
        th.setDaemon(true);
        th.start();
    }

    private static String get(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Each request waits at most 12 seconds to connect and 12 seconds per read.
            c.setConnectTimeout(12000); c.setReadTimeout(12000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Cache-Control", "no-cache"); // Disable intermediate caching
            c.setRequestProperty("Accept", "application/json");
            // Any status other than 200, including one after a followed redirect, gives null.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            // Reading stops once more than 64 KiB has been buffered; truncated text then fails in
            // parse and yields null.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > 65536) break; }
            in.close();
            return out.toString("UTF-8");
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }
}
