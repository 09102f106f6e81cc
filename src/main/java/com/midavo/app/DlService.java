/*
 * Foreground service that downloads a list of recitation files one at a time on a worker thread.
 * It publishes progress through public static volatile fields, which state() turns into JSON.
 * onStartCommand resets those fields, goes foreground and starts the worker, which first waits for
 * the worker of any earlier start to end. The worker walks the
 * URL list in order, counting as done any file already over 100000 bytes and calling fetch for the
 * rest, and refreshes the notification after each item. Pause and stop are cooperative: callers
 * set paused, or stopRequested through requestStop, and the worker and fetch poll these flags
 * between items and between reads.
 */
package com.midavo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class DlService extends Service {

    private static final int NOTIFICATION_ID = 41;
    private static final String CHANNEL_ID = "midavo_dl";

    /** Process-wide download progress. */
    public static volatile boolean running = false;
    public static volatile boolean paused = false;
    public static volatile boolean stopRequested = false;
    public static volatile int done = 0;
    public static volatile int total = 0;
    public static volatile int failed = 0;
    public static volatile long bytes = 0;
    /**
     * Recitation id of the current or last run; state() strips double quotes from it before
     * embedding it.
     */
    public static volatile String rec = "";

    public static final String EXTRA_REC = "rec";
    public static final String EXTRA_URLS = "urls";

    /** The current worker; one that a later start replaced sees another thread here and ends. */
    private volatile Thread worker;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent carrying both extras there is nothing to download, so the service
        // stops at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        final String recitation = intent.getStringExtra(EXTRA_REC);
        final String urls = intent.getStringExtra(EXTRA_URLS);
        if (recitation == null || urls == null) { stopSelf(); return START_NOT_STICKY; }
        // Go foreground right away, then download on a worker thread.
        startForeground(NOTIFICATION_ID, notif("بنحضّر التنزيل…", 0, 0));
        rec = recitation;
        stopRequested = false;
        paused = false;
        running = true;
        done = 0;
        failed = 0;
        bytes = 0;
        try {
            // total is the length of the URL list. If the extra is not a JSON array it falls back
            // to 114; the worker then parses an empty list, so each index counts as failed unless
            // its file is already on disk.
            total = new JSONArray(urls).length();
        } catch (Throwable t) {
            total = 114;
        }
        // The worker of an earlier start is replaced: it ends quietly at its next read or item,
        // and the new one waits for that, so two never write the same files or counters.
        final Thread prev = worker;
        worker = new Thread(new Runnable() {
            public void run() {
                if (prev != null) try { prev.join(); } catch (InterruptedException ignored) {}
                JSONArray list;
                try { list = new JSONArray(urls); }
                catch (Throwable t) { list = new JSONArray(); }
                // Counts are kept locally and copied to the static fields once per item.
                int d = 0, f = 0;
                long byteCount = 0;
                for (int i = 0; i < total; i++) {
                    // Files are numbered from 1 for QuranDl naming, while the URL list is indexed
                    // from 0.
                    int order = i + 1;
                    if (stopRequested) {
                        running = false;
                        done = d; failed = f; bytes = byteCount;
                        // This branch is only reached between items. A stop during fetch first
                        // makes that item count as failed.
                        update(notif("توقّف التنزيل ⏹ — المحفوظ #" + d, d, total));
                        stopForeground(true);
                        stopSelf();
                        return;
                    }
                    // wait while paused
                    while (paused && !stopRequested) {
                        // Polls every 500 ms; a stop request also ends the wait.
                        try { Thread.sleep(500); } catch (Throwable ignored) {}
                    }
                    // A stop during the pause goes back to the stop check for this same item.
                    if (stopRequested) { i--; continue; }
                    File out = QuranDl.file(DlService.this, recitation, order);
                    // A file over 100000 bytes is taken as finished and counted without a request,
                    // so a rerun skips completed items.
                    if (out.exists() && out.length() > 100000) {
                        d++; byteCount += out.length();
                    } else {
                        // fetch also returns false when cut short by a stop, and that counts here
                        // as a failure.
                        boolean ok = fetch(recitation, order, list.optString(i, null), i);
                        if (ok) { d++; byteCount += out.length(); }
                        else f++;
                    }
                    if (worker != Thread.currentThread()) return;
                    done = d; failed = f; bytes = byteCount;
                    update(notif("تنزيل — " + d + "/" + total + (f > 0 ? " (خطأ: " + f + ")" : ""),
                              d, total));
                }
                if (worker != Thread.currentThread()) return;
                running = false;
                done = d; failed = f; bytes = byteCount;
                update(notif("اكتمل التنزيل — " + d + "/" + total, d, total));
                stopForeground(true);
                stopSelf();
            }
        });
        worker.start();
        // Not restarted after the process is killed.
        return START_NOT_STICKY;
    }

    /** Download one item: resumes a partial .part file via HTTP Range and only
     *  accepts the result once it's at least 100 KB. */
    public boolean fetch(String recitation, int order, String u, int idx) {
        // With no URL the item fails without touching any file.
        if (u == null || u.length() == 0) return false;
        File part = new File(QuranDl.dir(this), QuranDl.key(recitation, order) + ".part");
        File out = QuranDl.file(this, recitation, order);
        HttpURLConnection c = null;
        try {
            // The resume point is the current .part size. Example: a 40000-byte .part sends
            // "Range: bytes=40000-", and the reply is appended to it.
            long offset = part.exists() ? part.length() : 0;
            URL url = new URL(u);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(40000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "MidavoApp/1.4");
            if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = c.getResponseCode();
            // A 200 reply to a range request carries the whole file, so the partial is discarded
            // and writing restarts at zero. A 206 reply keeps the offset, and append mode follows
            // it.
            if (code == 200 && offset > 0) { part.delete(); offset = 0; }
            if (code != 200 && code != 206) throw new Exception("code " + code);

            FileOutputStream fos = new FileOutputStream(part, offset > 0);
            try {
                InputStream in = c.getInputStream();
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) > 0) {
                    // On stop, or once a later start replaced this worker, the partial data is
                    // flushed and kept for a later resume.
                    if (stopRequested || worker != Thread.currentThread()) {
                        fos.flush(); fos.close();
                        if (c != null) c.disconnect();
                        return false;
                    }
                    fos.write(buf, 0, r);
                }
                fos.flush(); fos.close(); in.close();

                // A result under 100000 bytes is rejected with the .part left in place, so the
                // next attempt resumes from its end.
                if (part.length() < 100000) throw new Exception("short");
                // Any existing file is replaced only after the size check passes.
                if (out.exists()) out.delete();
                if (!part.renameTo(out)) throw new Exception("rename");
                if (c != null) c.disconnect();
                return true;
            } catch (Throwable t) {
                // partial file stays — next run resumes via Range
                try { fos.close(); } catch (Throwable ignored) {}
                if (c != null) c.disconnect();
            }
        } catch (Throwable ignored) { if (c != null) c.disconnect(); }
        return false;
    }

    /**
     * On API 26+ the low-importance channel is created on every call; creating a channel that
     * already exists is allowed.
     */
    public Notification notif(String text, int d, int t) {
        NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "تنزيل التلاوات", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            m.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setContentTitle("كيان").setContentText(text)
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setOngoing(true).setOnlyAlertOnce(true)
         .setContentIntent(pi);
        // With t of 0 no progress bar is shown, as in the first notification, which is posted with
        // 0 of 0.
        if (t > 0) b.setProgress(t, d, false);
        return b.build();
    }

    /**
     * Reposts under the foreground id so the notification is replaced in place. Failures are
     * ignored so reporting cannot stop the download.
     */
    public void update(Notification n) {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n); }
        catch (Throwable ignored) {}
    }

    /** Snapshot JSON of the current progress. */
    public static String state() {
        // Values are joined into the JSON text directly.
        return "{\"running\":" + running + ",\"rec\":\"" + rec.replace("\"", "") + "\","
                + "\"done\":" + done + ",\"total\":" + total + ","
                + "\"failed\":" + failed + ",\"paused\":" + paused + ","
                + "\"bytes\":" + bytes + "}";
    }

    /** Ask the running download to stop gracefully. */
    public static void requestStop() { stopRequested = true; }
}
