/*
 * Runs as a foreground service that plays either the full adhan or a short clip from raw
 * resources, with alarm audio attributes, while showing notification 11. onStartCommand either
 * handles the stop action or goes to the foreground and then calls play. play releases any earlier
 * player and wake lock, resolves a resource id through Sounds, and starts a MediaPlayer whose
 * completion or error stops the service. The player and wake lock are the shared state. release()
 * frees both and is called before each new playback and from onDestroy, so every stop path ends in
 * cleanup.
 */
package com.midavo.app;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * خدمة أمامية صغيرة بتعزف الأذان أو مقطع قصير من موارد التطبيق،
 * بإشعار حيّ. بتوقف نفسها أوتوماتيك أخر المقطع، أو لو اتضغط زر الإيقاف.
 */
public class AdhanService extends Service {

    /**
     * An intent carrying this action cancels notification 11 and stops the service instead of
     * playing anything.
     */
    public static final String ACTION_STOP = "com.midavo.app.STOP_ADHAN";

    /**
     * mp and lock are null whenever nothing is playing; only release() clears them.
     */
    private MediaPlayer mp;
    private PowerManager.WakeLock lock;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // زر الإيقاف في الإشعار
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            try { Notifications.cancel(this, Notifications.ID_SERVICE); } catch (Throwable ignore) {}
            stopSelf();
            return START_NOT_STICKY;
        }

        // mode: "adhan" (الأذان الكامل) | "clip" (مقطع قصير)
        String mode = intent != null ? intent.getStringExtra("mode") : "adhan";
        String title = intent != null ? intent.getStringExtra("title") : "حان الآن وقت الصلاة";
        String text  = intent != null ? intent.getStringExtra("text")  : "الأذان شغال — اضغط عشان توقفه";
        String sound = intent != null ? intent.getStringExtra("sound") : null;
        String prayer = intent != null ? intent.getStringExtra("prayer") : null;
        if (title == null) title = "حان الآن وقت الصلاة";
        if (text  == null) text  = "الأذان شغال — اضغط عشان توقفه";

        // نتأكد إن قنوات الإشعارات جاهزة قبل startForeground
        Notifications.ensure(this);
        try {
            // This must follow startForegroundService promptly. Id 11 matches the cancel calls
            // here and the fallback notification in AdhanReceiver. A prayer's adhan carries the
            // stop button; clips and the test adhan show the plain reminder.
            startForeground(Notifications.ID_SERVICE, !"clip".equals(mode) && prayer != null
                    ? Notifications.adhan(this, prayer) : Notifications.reminder(this, title, text));
        } catch (Throwable t) {
            // الإشعار ممنوع — بنوقف الخدمة بدل كراش.
            stopSelf();
            return START_NOT_STICKY;
        }

        play("clip".equals(mode), sound);
        return START_NOT_STICKY; // مش محتاجين إعادة تشغيل لو الـOS قتلها
    }

    private void play(boolean clip, String key) {
        try {
            // Releasing first means a second start during playback replaces the earlier player
            // instead of overlapping it.
            release();
            Prefs pr = new Prefs(this);
            // The sound key from the intent wins; otherwise the user's sound from Prefs is used. A
            // result of 0 means no resource, so the service stops rather than play nothing.
            int rawId = clip ? Sounds.clipId(key == null ? pr.sound() : key)
                             : Sounds.resId(key == null ? pr.sound() : key);
            if (rawId == 0) { stopSelf(); return; }

            // WakeLock قصير عشان الجهاز ما ياخش في نوم قبل ما المقطع يخلص
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "midavo:adhan");
                // 10 * 60 * 1000 = 600,000 ms. The lock then frees itself even if completion never
                // fires.
                lock.acquire(10 * 60 * 1000L); // أقصى 10 دقايق
            }

            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mp.setDataSource(this, Uri.parse(
                    "android.resource://" + getPackageName() + "/" + rawId));
            // The player holds its own partial wake lock while it plays, in addition to the timed
            // lock above.
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer m) { stopSelf(); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer m, int what, int extra) {
                    // Returning true marks the error handled, so MediaPlayer does not call the
                    // completion listener as well.
                    stopSelf(); return true;
                }
            });
            mp.prepare();
            mp.start();
        } catch (Throwable t) {
            // Any failure stops the service. onDestroy then releases whatever was partly set up.
            stopSelf(); // مش عايزين نكراش بسبب صوت
        }
    }

    /**
     * Safe to call repeatedly. Each step is guarded so one failing call does not skip the rest.
     */
    private void release() {
        if (mp != null) {
            try { mp.stop(); } catch (Throwable ignore) {}
            try { mp.release(); } catch (Throwable ignore) {}
            mp = null;
        }
        if (lock != null) {
            try { if (lock.isHeld()) lock.release(); } catch (Throwable ignore) {}
            lock = null;
        }
    }

    /**
     * Frees audio and the wake lock, leaves the foreground state and removes notification 11.
     */
    @Override public void onDestroy() {
        release();
        try { stopForeground(true); } catch (Throwable ignore) {}
        try { Notifications.cancel(this, Notifications.ID_SERVICE); } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
