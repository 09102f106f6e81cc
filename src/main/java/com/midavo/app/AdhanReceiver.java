/*
 * Handles every alarm broadcast by reading the "kind", "prayer" and "label" extras and choosing
 * one action: short audio clips for water and medicine, notifications for prayer reminders,
 * adhkar, salawa, sunnah, istijaba and fasting, restoring the ringer volume, or the full adhan for
 * any other kind. Before the adhan it can mute the phone and book an alarm to undo that. After
 * every branch except "refresh", it calls Alarms.reschedule so the next alarms are booked.
 * "refresh" returns after its own reschedule, so that work runs once. Audio goes through
 * AdhanService via start, with a plain notification if the service cannot be started.
 */
package com.midavo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * الناقوس: ينشّط عند كل منبّه — يطلق الأذان الكامل أو يذكّر قبل الوقت — ثم يعيد
 * جدولة المنبّهات الجاية.
 */
public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        // A null intent leaves all three extras null, which falls through to the final else branch
        // and plays the adhan under the default prayer name.
        String kind   = in != null ? in.getStringExtra("kind")   : null;
        String prayer = in != null ? in.getStringExtra("prayer") : null;
        String label  = in != null ? in.getStringExtra("label")  : null;
        if (prayer == null) prayer = "الصلاة";
        Context app = ctx.getApplicationContext();

        if ("water".equals(kind)) {
            // تذكير شرب مية: بمقطع صوتي قصير (مش تذكير صامت)
            start(app, "clip", "اشرب مية",
                  "وقت شربة مية — صحتك أولى", "water");
        } else if ("med".equals(kind)) {
            // تذكير الدوا: بمقطع صوتي قصير؛ اسم الدوا في العنوان
            String nm = (label != null && label.length() > 0) ? ("وقت دوا " + label) : "وقت الدوا";
            start(app, "clip", nm, "خد دواك في معاده", "med");
        } else if ("remind".equals(kind)) {
            // The label carries the minute count as text, written by Alarms.reschedule. If it is
            // null or not a number, parseInt throws and minutes stays 0. Zero or negative values
            // fall back to the general before() setting. For example, label "15" gives 15, and a
            // null label gives pr.before().
            int minutes = 0;
            try { minutes = Integer.parseInt(label); } catch (Throwable ignore) {}
            if (minutes <= 0) minutes = new Prefs(app).before();
            Notifications.reminderBefore(app, prayer, minutes);
        } else if (kind != null && kind.startsWith("adhkar")) {
            // تذكير الأذكار — إشعار تذكيري (مش أذان)
            Notifications.adhkar(app, kind);
        } else if ("salawa".equals(kind)) {
            Notifications.salawa(app);
        } else if ("sunnah".equals(kind)) {
            Notifications.sunnah(app, prayer);
        } else if ("istijaba".equals(kind)) {
            Notifications.istijaba(app);
        } else if ("fast".equals(kind)) {
            // تذكير صيام سنة — لو بكرة يوم إثنين/خميس، أو يوم 13/14/15 من الشهر الهجري
            java.util.Calendar tomorrow = java.util.Calendar.getInstance();
            // Tomorrow is taken in the device's default time zone and calendar, not the zone
            // stored in Prefs.
            tomorrow.add(java.util.Calendar.DAY_OF_YEAR, 1);
            int dow = tomorrow.get(java.util.Calendar.DAY_OF_WEEK); // 2=الإثنين 5=الخميس

            boolean isMon = dow == java.util.Calendar.MONDAY;
            boolean isThu = dow == java.util.Calendar.THURSDAY;
            // The white days are counted in the Hijri (Umm al-Qura) month of tomorrow's date. That
            // calendar comes with API 24; below it only Mondays and Thursdays are announced.
            int hijriDay = 0;
            if (Build.VERSION.SDK_INT >= 24) {
                android.icu.util.IslamicCalendar hijri = new android.icu.util.IslamicCalendar();
                hijri.setCalculationType(android.icu.util.IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
                hijri.setTime(new android.icu.util.GregorianCalendar(tomorrow.get(java.util.Calendar.YEAR),
                        tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH)).getTime());
                hijriDay = hijri.get(android.icu.util.Calendar.DAY_OF_MONTH);
            }
            boolean isWhite = hijriDay >= 13 && hijriDay <= 15;
            if (isMon || isThu || isWhite) {
                // Monday wins over Thursday, which wins over the white days. For example, a Monday
                // that falls on the 14th is announced as Monday.
                String occasion = isMon ? "يوم الاثنين"
                                : isThu ? "يوم الخميس"
                                : "من الأيام البيض";
                Notifications.fasting(app, occasion);
            }
        } else if ("unsilence".equals(kind)) {
            // رجّع صوت الموبايل بعد فترة الكتم
            Silencer.restore(app);
        } else if ("refresh".equals(kind)) {
            // تحديث يومي تلقائي لأوقات الصلاة
            try { Alarms.reschedule(app); } catch (Throwable ignore) {}
            // Returning here skips the reschedule at the end of the method, so a refresh
            // reschedules only once.
            return;
        } else {
            // وقت صلاة → اكتم الموبايل أوتوماتيكياً (لو مفعّل) لفترة محددة،
            // ثم شغّل الأذان الكامل
            try {
                Prefs pr = new Prefs(app);
                // The unsilence alarm is booked only when muting is enabled and Silencer.mute
                // reports success. A failed mute therefore never schedules a later restore.
                if (pr.silentOn() && Silencer.mute(app)) {
                    // silentMin minutes are turned into milliseconds. For example, 20 minutes
                    // gives now + 1,200,000 ms.
                    long at = System.currentTimeMillis() + pr.silentMin() * 60000;
                    pr.setUnsilenceAt(at);
                    Alarms.scheduleUnsilence(app, at);
                }
            } catch (Throwable ignore) { /* مشكلة في الكتم متوقفش الأذان */ }
            start(app, "adhan", "حان الآن وقت صلاة " + prayer,
                  "الأذان شغال — اضغط عشان توقفه", prayer);
        }
        // Rebooking after the handled alarm replaces the alarm that just fired with the next ones.
        // Failures are swallowed so the receiver always finishes.
        try { Alarms.reschedule(app); } catch (Throwable ignore) {}
    }

    /**
     * Packs mode, title, text and the prayer (or "water"/"med") under the same extra keys that
     * AdhanService.onStartCommand reads; the sound itself is the user's tone from Prefs.
     */
    private static void start(Context ctx, String mode, String title, String text, String prayer) {
        Intent svc = new Intent(ctx, AdhanService.class);
        svc.putExtra("mode",  mode);
        svc.putExtra("title", title);
        svc.putExtra("text",  text);
        svc.putExtra("prayer", prayer);
        try {
            // On API 26 and above the service must call startForeground soon after this;
            // AdhanService does that first thing. The fallback notification uses id 11, the same
            // id as the service's foreground notification.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else                             ctx.startService(svc);
        } catch (Throwable t) {
            // لو الخدمة الأمامية اتمنعت: على الأقل إشعار
            Notifications.show(ctx, Notifications.ID_SERVICE,
                    Notifications.reminder(ctx, title, text));
        }
    }
}
