/*
 * Maps adhan sound indices 0..9 to the keys "a1".."a10" and their display labels, normalizes
 * stored keys, and resolves them to raw resource ids through the context from App.get(). Every
 * lookup goes through clean, so a malformed key falls back to "a1" and index 0 instead of failing.
 * The static preview player is shared by play, playing and stop. play always stops the previous
 * player first, and stop releases it on completion or on any error; a new player that fails
 * before it becomes the preview is released by play itself.
 */
package com.midavo.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

/** The adhan sounds (res/raw/a1..a10) with their display labels.
 *  Key names are Latin because raw-resource ids must start with a letter. */
public class Sounds {

    public static final int COUNT = 10;
    private static final String[] NAMES = {
            "أذان ١ — أحمد النفيس", "أذان ٢ — حافظ مصطفى أوزجان", "أذان ٣",
            "أذان ٤ — مشاري العفاسي (دبي)", "أذان ٥", "أذان ٦", "أذان ٧ — مشاري العفاسي",
            "أذان ٨", "أذان ٩ — مشاري العفاسي", "أذان ١٠" };

    /**
     * Index 0 gives "a1" and 9 gives "a10". There is no range check, so callers keep i within
     * 0..COUNT-1.
     */
    public static String key(int i) { return "a" + (i + 1); }

    public static String label(int i) {
        // An out-of-range index, including -1, shows the first label.
        return (i >= 0 && i < NAMES.length) ? NAMES[i] : NAMES[0];
    }

    public static String label(String key) { return label(indexOf(key)); }

    public static int indexOf(String key) {
        String k = clean(key);
        // An unknown key returns 0, the same as "a1", so callers cannot tell the two apart.
        for (int i = 0; i < COUNT; i++) if (key(i).equals(k)) return i;
        return 0;
    }

    /** Normalizes a stored sound key (drops any file extension); unknown keys become "a1". */
    public static String clean(String key) {
        if (key == null) return "a1";
        key = key.trim();
        int dot = key.indexOf('.');
        // Only a dot after the first character cuts the key: "a3.mp3" becomes "a3" and " a10.ogg "
        // becomes "a10", but ".a3" is kept and later rejected.
        if (dot > 0) key = key.substring(0, dot);
        // The pattern accepts only a1..a9 and a10, so "a0", "a11" and "A3" all become "a1".
        return key.matches("^a([1-9]|10)$") ? key : "a1";
    }

    /** Raw resource id of the sound (falls back to a1). */
    public static int resId(String key) {
        Context c = App.get();
        // 0 means no resource; play treats 0 as nothing to play.
        if (c == null) return 0;
        int id = c.getResources().getIdentifier(clean(key), "raw", c.getPackageName());
        if (id == 0) id = c.getResources().getIdentifier("a1", "raw", c.getPackageName());
        return id;
    }

    /** Raw resource id of the short clip "wmN" for the sound, or the full sound if there is none. */
    public static int clipId(String key) {
        Context c = App.get();
        if (c == null) return 0;
        // clean always returns "a" followed by digits, so substring(1) is the number: "a7.mp3"
        // gives "wm7".
        String w = "wm" + clean(key).substring(1);
        int id = c.getResources().getIdentifier(w, "raw", c.getPackageName());
        return id != 0 ? id : resId(key);
    }

    private static MediaPlayer preview;

    public static void play(Context ctx, String key) {
        // Keeps at most one preview player alive at a time.
        stop();
        MediaPlayer mp = null;
        try {
            int res = resId(key);
            if (res == 0) return;
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mp.setDataSource(ctx, Uri.parse("android.resource://" + ctx.getPackageName() + "/" + res));
            // On completion, stop releases the player, so playing() turns false once the sound
            // ends.
            mp.setOnCompletionListener(p -> stop());
            mp.prepare();
            mp.start();
            // preview is assigned only after start succeeds, so playing() never sees a player that
            // is only half prepared.
            preview = mp;
        } catch (Throwable ignored) { if (mp != null) mp.release(); stop(); }
    }

    public static boolean playing() {
        try { return preview != null && preview.isPlaying(); } catch (Throwable t) { return false; }
    }

    public static void stop() {
        if (preview != null) {
            try { preview.stop(); } catch (Throwable ignored) {}
            try { preview.release(); } catch (Throwable ignored) {}
            // Clearing the field makes repeated stop calls harmless.
            preview = null;
        }
    }
}
