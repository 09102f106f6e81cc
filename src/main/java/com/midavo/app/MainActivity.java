/*
 * The app's start: a WebView that shows the app's website at the address stored under "siteUrl"
 * (SITE_URL by default), and a JavaScript bridge, window.Midavo, through which the site drives the
 * app's jobs: the place and every alert setting, the day's times, Quran downloads, the compass,
 * the silencer grant and the last crash report. The "hash" extra opens that route of the site, and
 * "settings" opens SettingsActivity. On each open it reschedules the alarms, refreshes the widget
 * and the ticker, and, when autoUpdate is on, checks for a newer version: a bar at the top offers
 * one button that downloads the APK into cache/updates, checks its sha256 and installs it through
 * ApkProvider. The "updateNow" extra runs that download and install at once.
 */
package com.midavo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Launched fresh through onCreate or reused through onNewIntent. Both paths route the intent, but
 * only onCreate recovers the silencer, reschedules alarms, refreshes the widget and ticker, and
 * runs the autoUpdate check.
 */
public class MainActivity extends Activity {

    /** عنوان موقع كيان؛ الإعداد "siteUrl" بيغيّره. */
    public static final String SITE_URL = "https://midavo.example/";

    /**
     * Set up in onCreate before anything else runs, so route, showBar and the Bridge all depend on
     * onCreate having run first. bar stays GONE until showBar makes it visible.
     */
    private Prefs p; private WebView web; private LinearLayout bar;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        p = new Prefs(this);
        Ui.setDark(p.dark());
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.BG());
        // Right-to-left direction puts the first child (the message) at the right edge, with the
        // button and close icon after it to the left.
        bar = Ui.row(this); bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); bar.setBackgroundColor(Ui.CARD_SOFT());
        int pad = Ui.dp(this, 10); bar.setPadding(pad, pad, pad, pad); bar.setVisibility(View.GONE);
        root.addView(bar);
        web = new WebView(this);
        // The site calls window.Midavo from script, so JavaScript must be on. DOM storage lets the
        // page keep its own local storage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        web.setWebViewClient(new WebViewClient());
        // Bridge methods are called on a WebView background thread, not the UI thread, which is
        // why js() posts evaluateJavascript through runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "Midavo");
        // Height 0 with weight 1 lets the WebView take all the space below the bar, whether the
        // bar is GONE or shown.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Nothing has loaded yet, so web.getUrl() is null here and route loads the base address
        // when there is no hash.
        route(getIntent());

        // Both calls share one try, so if Silencer.recover throws, the reschedule is skipped.
        // Either failure is swallowed so that start-up still finishes.
        try { Silencer.recover(this); Alarms.reschedule(this); } catch (Throwable ignore) {}
        Widget.refresh(this);
        Tick.schedule(this);
        // An updateNow extra takes precedence: it forces a check that downloads straight away.
        // Otherwise autoUpdate decides whether a quiet check runs, which may show the bar.
        if (getIntent().getBooleanExtra("updateNow", false)) checkUpdate(true);
        else if (p.autoUpdate()) checkUpdate(false);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the stored intent makes later getIntent() calls see this one rather than the
        // launch intent.
        setIntent(i);
        route(i);
        // Unlike onCreate, a reused activity skips the alarm, widget and autoUpdate work; only an
        // explicit updateNow starts an update.
        if (i.getBooleanExtra("updateNow", false)) checkUpdate(true);
    }

    /** بيفتح صفحة الـhash في الموقع؛ "settings" بتفتح شاشة الإعدادات. */
    private void route(Intent i) {
        // A null intent is tolerated and treated as having no hash.
        String hash = i != null ? i.getStringExtra("hash") : null;
        // The settings hash is cleared after opening SettingsActivity, so the WebView keeps its
        // current page, or loads the base address if nothing has loaded yet.
        if ("settings".equals(hash)) { startActivity(new Intent(this, SettingsActivity.class)); hash = null; }
        String url = p.getString("siteUrl", SITE_URL);
        // Without a hash, a page that has already loaded is left alone, so bringing the app back
        // does not reload the site.
        if (hash != null) web.loadUrl(url + "#" + hash);
        else if (web.getUrl() == null) web.loadUrl(url);
    }

    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /* ---------- التحديث ---------- */
    private void checkUpdate(final boolean now) {
        // The check time is stamped before the request, so it is recorded whether or not the
        // server answers.
        p.setLastUpdCheck(System.currentTimeMillis());
        Updater.check(this, new Updater.Check() {
            public void found(Updater.Info inf) {
                // A forced check installs without showing the bar. A quiet check shows the bar
                // only for a code above the dismissed one: with 41 dismissed, 41 shows nothing and
                // 42 shows the bar.
                if (now) update(inf);
                else if (inf.code > p.dismissedUpdate()) showBar(inf);
            }
            // reached is false when the server could not be contacted. Quiet checks say nothing in
            // either case.
            public void none(boolean reached) {
                if (now) toast(reached ? "إنت على أحدث نسخة" : "مش قادر أوصل للسيرفر — اتأكد من النت");
            }
        });
    }

    /** شريط فوق بزرار واحد بيحمّل ويثبّت؛ قفله بيسجّل النسخة عشان متظهرش تاني. */
    private void showBar(final Updater.Info inf) {
        // Clearing the bar first keeps repeated calls from stacking duplicate buttons.
        bar.removeAllViews();
        // The version name is added in parentheses only when it is non-empty. Width 0 with weight
        // 1 lets the text fill whatever the button and icon leave.
        bar.addView(Ui.body(this, "فيه نسخة جديدة" + (inf.name.length() > 0 ? " (" + inf.name + ")" : "")),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView go = Ui.button(this, "حمّل وثبّت", true);
        // Pressing the button hides the bar but does not record a dismissal, so a later check can
        // offer the same version again.
        go.setOnClickListener(v -> { bar.setVisibility(View.GONE); update(inf); });
        bar.addView(go);
        bar.addView(Ui.space(this, 8));
        View close = Ui.icon(this, R.drawable.ic_close, 18, Ui.MUTED());
        // Recording the code here means later checks show the bar only for higher codes.
        close.setOnClickListener(v -> { p.setDismissedUpdate(inf.code); bar.setVisibility(View.GONE); });
        bar.addView(close);
        bar.setVisibility(View.VISIBLE);
    }

    private void update(final Updater.Info inf) {
        toast("بننزّل التحديث…");
        // The download does network work off the UI thread; its result is handed back through
        // runOnUiThread to install it or report failure.
        new Thread(() -> {
            final File f = download(this, inf);
            runOnUiThread(() -> { if (f != null) install(f); else toast("التحديث منزلش سليم — جرّب تاني"); });
        }).start();
    }

    /** بينزّل الـAPK في cache/updates؛ null لو التنزيل فشل أو الـsha256 مش زي اللي في الـJSON. */
    static File download(Context c, Updater.Info inf) {
        // The file is named by version code, so code 42 always writes cache/updates/midavo-42.apk,
        // replacing any earlier attempt at that version.
        File dir = new File(c.getCacheDir(), "updates"); dir.mkdirs();
        File f = new File(dir, "midavo-" + inf.code + ".apk");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(inf.url).openConnection();
            // Allows 20 s to connect and 30 s for each read.
            con.setConnectTimeout(20000); con.setReadTimeout(30000);
            // Any status other than 200 skips the copy and falls through to the delete below.
            if (con.getResponseCode() == 200) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(f);
                byte[] buf = new byte[65536]; int n;
                // The digest is updated from the same buffer as it is written, so the file never
                // has to be read back. The loop ends when read returns 0 or -1.
                while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); md.update(buf, 0, n); }
                out.close(); in.close();
                StringBuilder hex = new StringBuilder();
                // "%02x" turns each of the 32 digest bytes into two lowercase hex digits, giving
                // 64 characters. equalsIgnoreCase also accepts an uppercase sha, and a null sha
                // never matches.
                for (byte x : md.digest()) hex.append(String.format("%02x", x));
                if (hex.toString().equalsIgnoreCase(inf.sha)) return f;
            }
        } catch (Throwable ignore) {
        } finally { if (con != null) con.disconnect(); }
        // Reached on every failure path (bad status, exception or hash mismatch), so no unverified
        // APK is left behind. Only a match returns the file.
        f.delete();
        return null;
    }

    private void install(File f) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The URI carries only the file name, so it relies on ApkProvider resolving names to files
        // under cache/updates.
        i.setDataAndType(Uri.parse("content://" + ApkProvider.AUTHORITY + "/" + f.getName()),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the provider URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity can handle the install, the user just sees a toast.
        try { startActivity(i); } catch (Throwable t) { toast("مش قادر أفتح التثبيت"); }
    }

    /* ---------- الجسر: window.Midavo ---------- */
    private void js(final String call) { runOnUiThread(() -> web.evaluateJavascript(call, null)); }
    /**
     * Alarm failures triggered from the site are swallowed, so a bad setting cannot crash a bridge
     * call.
     */
    private void reschedule() { try { Alarms.reschedule(this); } catch (Throwable ignore) {} }
    /**
     * True unless wifiOnly is on and the device is off Wi-Fi.
     */
    private boolean netOk() { return !p.wifiOnly() || Net.onWifi(this); }

    public class Bridge {
        /**
         * The widget shows the place, so it is refreshed here as well as the alarms.
         */
        @JavascriptInterface public void setCity(String city, double lat, double lon, String tz) { p.setCity(city, lat, lon, tz); reschedule(); Widget.refresh(MainActivity.this); }
        @JavascriptInterface public void setMethod(int m) { p.setMethod(m); reschedule(); }
        /**
         * Stored without rescheduling, like setSilent, setWifiOnly and setAutoUpdate below.
         */
        @JavascriptInterface public void setIqama(int m) { p.setIqama(m); }
        @JavascriptInterface public void setPrayerNotif(boolean on) {
            p.setPrayerNotif(on);
            // The bar is posted or cancelled at once, and the ticker is rescheduled either way.
            if (on) Notifications.prayerBar(MainActivity.this); else Notifications.cancelBar(MainActivity.this);
            Tick.schedule(MainActivity.this);
        }
        @JavascriptInterface public void setBeforeCsv(String csv) { p.setBeforeCsv(csv); reschedule(); }
        @JavascriptInterface public void setAdhkar(boolean m, boolean e, boolean s) { p.setAdhkar(m, e, s); reschedule(); }
        @JavascriptInterface public void setAdhkarTimes(String m, String e) { p.setAdhkarTimes(m, e); reschedule(); }
        @JavascriptInterface public void setSalawa(int m) { p.setSalawa(m); reschedule(); }
        @JavascriptInterface public void setSunnah(boolean on) { p.setSunnahOn(on); reschedule(); }
        @JavascriptInterface public void setIstijaba(boolean on) { p.setIstijabaOn(on); reschedule(); }
        @JavascriptInterface public void setFast(boolean on) { p.setFastOn(on); reschedule(); }
        /**
         * Both values are only stored; they are read when an adhan fires.
         */
        @JavascriptInterface public void setSilent(boolean on, int min) { p.setSilentOn(on); p.setSilentMin(min); }
        @JavascriptInterface public void setWifiOnly(boolean on) { p.setWifiOnly(on); }
        @JavascriptInterface public void setAutoUpdate(boolean on) { p.setAutoUpdate(on); }
        /**
         * Saving a name also marks that the name has been asked for.
         */
        @JavascriptInterface public void setUserName(String s) { p.setUserName(s); p.setNameAsked(true); }
        @JavascriptInterface public void setSalahLog(String s) { p.setSalahLog(s); Widget.refresh(MainActivity.this); }
        /**
         * get and set reach any string preference by key, including siteUrl.
         */
        @JavascriptInterface public String get(String k, String d) { return p.getString(k, d); }
        @JavascriptInterface public void set(String k, String v) { p.setString(k, v); }
        /** نغمة الأذان من الموقع؛ tonePending بيقول للموقع إن النغمة اتغيرت من الإعدادات. */
        @JavascriptInterface public void setTone(String key) { p.setSound(Sounds.clean(key)); p.setWebSound(key); reschedule(); }
        /**
         * Read and clear: after a tone change made in settings, this returns true once, then
         * false.
         */
        @JavascriptInterface public boolean tonePending() { boolean v = p.tonePending(); p.setTonePending(false); return v; }
        /**
         * The current settings go back as one JSON string; any failure while building it returns
         * "{}".
         */
        @JavascriptInterface public String prefs() {
            try {
                return new JSONObject().put("city", p.city()).put("method", p.method()).put("iqama", p.iqama())
                    .put("theme", p.theme()).put("sound", p.sound()).put("webSound", p.webSound())
                    .put("beforeCsv", p.beforeCsv()).put("prayerNotif", p.prayerNotif())
                    .put("sunnahOn", p.sunnahOn()).put("istijabaOn", p.istijabaOn()).put("fastOn", p.fastOn())
                    .put("silentOn", p.silentOn()).put("silentMin", p.silentMin()).put("wifiOnly", p.wifiOnly())
                    .put("autoUpdate", p.autoUpdate()).put("userName", p.userName()).put("nameAsked", p.nameAsked())
                    .put("salahLog", p.salahLog()).toString();
            } catch (Throwable t) { return "{}"; }
        }

        /** أوقات يوم = النهارده + offset بالمللي، أو null لو الحي مش متحدد. */
        @JavascriptInterface public String times(int offset) {
            PrayTimes.Times t = Alarms.fullDay(p, offset);
            // The literal string "null" lets the page parse the result as JSON null.
            if (t == null) return "null";
            return "{\"fajr\":" + t.fajr + ",\"sunrise\":" + t.sunrise + ",\"dhuhr\":" + t.dhuhr + ",\"asr\":" + t.asr
                    + ",\"maghrib\":" + t.maghrib + ",\"isha\":" + t.isha + "}";
        }
        @JavascriptInterface public String next() {
            Object[] n = Alarms.next(p);
            // n[0] is the prayer name and n[1] its time, which goes out as an unquoted number.
            return n == null ? "null" : "{\"name\":\"" + n[0] + "\",\"at\":" + n[1] + "}";
        }

        /* القرآن: التقدّم بيرجع للموقع في onQuran(rec, surah, percent). */
        @JavascriptInterface public String net() { return Net.type(MainActivity.this); }
        @JavascriptInterface public boolean quranStart(final String rec, final int surah, String url) {
            if (!netOk()) return false;
            // JSONObject.quote turns rec into a script string literal. The window.onQuran guard
            // makes the call do nothing on pages without a handler. For example, rec abc, surah 2
            // at 50 percent runs onQuran("abc",2,50).
            QuranDl.start(MainActivity.this, rec, surah, url, pct -> js("window.onQuran && onQuran(" + JSONObject.quote(rec) + "," + surah + "," + pct + ")"));
            return true;
        }
        @JavascriptInterface public String quranList() { return QuranDl.list(MainActivity.this); }
        @JavascriptInterface public boolean quranSaved(String rec, int surah) { return QuranDl.saved(MainActivity.this, rec, surah); }
        @JavascriptInterface public boolean quranBusy(String rec, int surah) { return QuranDl.busy(rec, surah); }
        @JavascriptInterface public void quranDelete(String rec, int surah) { QuranDl.delete(MainActivity.this, rec, surah); }
        @JavascriptInterface public long quranUsed(String rec) { return QuranDl.usedBytes(MainActivity.this, rec); }
        @JavascriptInterface public int quranCount(String rec) { return QuranDl.savedCount(MainActivity.this, rec); }
        @JavascriptInterface public void quranDeleteReciter(String rec) { QuranDl.deleteReciter(MainActivity.this, rec); }
        @JavascriptInterface public void quranDeleteAll() { QuranDl.deleteAll(MainActivity.this); }
        /** تنزيل قارئ كامل في الخلفية؛ urls مصفوفة JSON بالترتيب من سورة ١. */
        @JavascriptInterface public boolean dlStart(String rec, String urls) {
            // Refuses, as quranStart does, when the Wi-Fi-only setting blocks the network.
            if (!netOk()) return false;
            Intent i = new Intent(MainActivity.this, DlService.class)
                    .putExtra(DlService.EXTRA_REC, rec).putExtra(DlService.EXTRA_URLS, urls);
            // From API 26, a service started from here must be started as a foreground service.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
            return true;
        }
        @JavascriptInterface public String dlState() { return DlService.state(); }
        /**
         * Sets DlService's static flag directly, with no call into the service.
         */
        @JavascriptInterface public void dlPause(boolean v) { DlService.paused = v; }
        @JavascriptInterface public void dlStop() { DlService.requestStop(); }

        /**
         * Returns false when the device has no rotation-vector sensor, as DeviceTest shows.
         */
        @JavascriptInterface public boolean compassStart() { return Compass.start(MainActivity.this); }
        @JavascriptInterface public void compassStop() { Compass.stop(); }
        @JavascriptInterface public float heading() { return Compass.heading(); }
        @JavascriptInterface public int accuracy() { return Compass.accuracy(); }

        @JavascriptInterface public void openGrant() { Silencer.openGrant(MainActivity.this); }
        /**
         * Hands over the saved crash once; the next call returns null.
         */
        @JavascriptInterface public String lastCrash() { return App.takeLastCrash(); }
        @JavascriptInterface public void openSettings() { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
    }
}
