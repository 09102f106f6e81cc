/*
 * Computes prayer times locally through PrayTimes for the saved place and time zone, and books
 * every app alarm with AlarmManager as a broadcast to AdhanReceiver. reschedule is the central
 * entry point. It first cancels every request code this class uses. Then, if a place is set, it
 * books adhan and before-prayer reminders for today and tomorrow, water and medicine reminders, a
 * nightly refresh at 00:10, adhkar reminders, a salawa reminder, and the sunnah, istijaba and
 * fasting reminders. Each kind owns fixed request codes (1000s adhan, 1050s sunnah, 1070s istijaba,
 * 1080s fasting, 2000s reminders, 3000s water, 4000s medicine, 300–302 adhkar, 310 salawa,
 * 350 refresh), and the action string embeds the code so cancel can rebuild a matching
 * PendingIntent.
 */
package com.midavo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * مهندس الناقوس: بيحسب أوقات الصلاة ويضبط الأذان للأيام القادمة.
 * بيشتغل أوفلاين (حساب محلي). لكل منبّه requestCode ثابت.
 */
public class Alarms {

    /**
     * The index of each name matches its slot in the dayTimes arrays and the prayer index i used
     * in request codes.
     */
    public static final String[] PRAYERS = {"الفجر","الظهر","العصر","المغرب","العشاء"};
    public static final int DAYS = 8;

    /** أوقات الصلاة (فجر، ظهر، عصر، مغرب، عشاء) ليوم = اليوم + offset (بمنطقة الحي). */
    public static long[] dayTimes(Prefs pr, int offset) {
        // With no place set it returns five zeros. Callers that compare with now treat them as
        // already past.
        if (!pr.hasPlace()) return new long[]{0,0,0,0,0};
        TimeZone tz = TimeZone.getTimeZone(pr.tz());
        Calendar c = Calendar.getInstance(tz);
        // The offset is applied in the place's zone before reading year, month and day, so "today"
        // is the place's date. Calendar.MONTH is zero-based, hence the +1.
        c.add(Calendar.DAY_OF_YEAR, offset);
        PrayTimes.Times t = PrayTimes.compute(
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                pr.lat(), pr.lon(), pr.method());
        return new long[]{t.fajr, t.dhuhr, t.asr, t.maghrib, t.isha};
    }

    /** أوقات كاملة ليوم = اليوم + offset. null لو الحي مش متحدد. */
    public static PrayTimes.Times fullDay(Prefs pr, int offset) {
        if (!pr.hasPlace()) return null;
        TimeZone tz = TimeZone.getTimeZone(pr.tz());
        Calendar c = Calendar.getInstance(tz);
        c.add(Calendar.DAY_OF_YEAR, offset);
        return PrayTimes.compute(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE), pr.lat(), pr.lon(), pr.method());
    }

    /** أقرب صلاة جاية → [اسم الصلاة, وقتها مللي]. */
    public static Object[] next(Prefs pr) {
        if (!pr.hasPlace()) return null;
        long now = System.currentTimeMillis();
        // Scans today and the next two days for the first time after now. For example, after
        // today's isha it returns tomorrow's fajr. If nothing lies ahead, it falls back to today's
        // fajr.
        for (int d = 0; d < 3; d++) {
            long[] t = dayTimes(pr, d);
            for (int i = 0; i < 5; i++) {
                if (t[i] > now) return new Object[]{ PRAYERS[i], t[i] };
            }
        }
        long[] t = dayTimes(pr, 0);
        return new Object[]{ PRAYERS[0], t[0] };
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code and
     * action, so rebooking a code refreshes its prayer and label.
     */
    private static PendingIntent pi(Context ctx, int code, String kind, String prayer, String label) {
        Intent i = new Intent(ctx, AdhanReceiver.class);
        i.putExtra("kind", kind);
        i.putExtra("prayer", prayer);
        i.putExtra("label", label);
        i.setAction("com.midavo.app.ALARM." + code);
        return PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** بيلغي المنبّه اللي بالـrequestCode ده لو موجود. */
    private static void cancel(Context ctx, AlarmManager am, int code) {
        try {
            // Intent matching ignores extras, so the component and action are enough to find the
            // PendingIntent. FLAG_NO_CREATE returns null when none exists, so nothing is created
            // just to be cancelled.
            Intent i = new Intent(ctx, AdhanReceiver.class)
                    .setAction("com.midavo.app.ALARM." + code);
            PendingIntent p = PendingIntent.getBroadcast(ctx, code, i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (p != null) { am.cancel(p); p.cancel(); }
        } catch (Throwable ignore) {}
    }

    private static void setExact(AlarmManager am, long when, PendingIntent op, boolean isClock, PendingIntent showIntent) {
        // Times at or before now are dropped silently.
        if (when <= System.currentTimeMillis()) return;
        if (isClock && showIntent != null) {
            // Adhan alarms try setAlarmClock first; tapping the clock entry opens showIntent. Each
            // weaker call, exact-while-idle and then plain set, runs only if the previous one
            // throws.
            try { am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, showIntent), op); return; } catch (Throwable ignore) {}
        }
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, op); return; } catch (Throwable ignore) {}
        try { am.set(AlarmManager.RTC_WAKEUP, when, op); } catch (Throwable ignore) {}
    }

    // لما المستخدم يضغط على المنبّه في ساعة النظام: يفتح الشاشة الرئيسية
    private static PendingIntent showIntent(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 900 keeps this activity intent apart from the broadcast codes.
        return PendingIntent.getActivity(ctx, 900, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Prefs pr = new Prefs(ctx);

        // إلغاء كل المنبّهات السابقة (عشان ما يقعدوش طايرين لو اتحسبوا من جديد)
        try {
            // The ranges cover every code this class books. The highest are fasting 1081, reminder
            // 2014, water 3000 + 48 + 47 = 3095 and medicine 4015. The unsilence code 9091 is
            // outside them and survives a reschedule.
            for (int c = 1000; c < 1100; c++) cancel(ctx, am, c);
            for (int c = 2000; c < 2100; c++) cancel(ctx, am, c);
            for (int c = 3000; c < 3200; c++) cancel(ctx, am, c);
            for (int c = 4000; c < 4100; c++) cancel(ctx, am, c);
            // إلغاء منبّهات التحديث/السلوى/الأذكار
            cancel(ctx, am, 350);
            cancel(ctx, am, 310);
            cancel(ctx, am, 300);
            cancel(ctx, am, 301);
            cancel(ctx, am, 302);
        } catch (Throwable ignore) {}

        // Cancelling comes before this check, so clearing the place leaves only the unsilence
        // alarm, if any, booked.
        if (!pr.hasPlace()) return;
        long now = System.currentTimeMillis();
        PendingIntent clockTap = showIntent(ctx);

        if (pr.adhanOn() || pr.remindOn()) {
            // Codes are 1000 + d * 10 + i. For example, tomorrow's asr (d = 1, i = 2) gets 1012
            // for the adhan and 2012 for its reminder.
            for (int d = 0; d < 2; d++) {
                long[] t = dayTimes(pr, d);
                for (int i = 0; i < 5; i++) {
                    if (t[i] <= now) continue;
                    if (pr.adhanOn())
                        setExact(am, t[i], pi(ctx, 1000 + d * 10 + i, "adhan", PRAYERS[i], null), true, clockTap);
                    // وقت التذكير ممكن يختلف لكل صلاة، وإلا الفترة الموحدة
                    int minutes = pr.remindOn() ? pr.beforeFor(i) : 0;
                    // The per-prayer minutes come first, then the shared before() value. When
                    // reminders are off, minutes stays 0 and nothing is booked.
                    if (minutes <= 0 && pr.remindOn()) minutes = pr.before();
                    if (minutes > 0) {
                        // For example, maghrib at 18:00 with 15 minutes gives 17:45. The reminder
                        // is skipped when that moment has passed, even if the prayer has not.
                        long when = t[i] - minutes * 60_000L;
                        if (when > now)
                            setExact(am, when, pi(ctx, 2000 + d * 10 + i, "remind", PRAYERS[i], String.valueOf(minutes)), false, null);
                    }
                }
            }
        }

        // --- تذكير شرب مية: منبّهات كل X دقيقة بين ساعة البداية والنهاية ---
        if (pr.waterOn()) {
            // The interval is never under 15 minutes. From and to are hours, turned into minutes
            // of the day.
            int every = Math.max(15, pr.waterEvery());
            int fromM = pr.waterFrom() * 60;
            int toM   = pr.waterTo() * 60;
            for (int d = 0; d < 2; d++) {
                TimeZone tz = TimeZone.getTimeZone(pr.tz());
                Calendar dayCal = Calendar.getInstance(tz);
                dayCal.add(Calendar.DAY_OF_YEAR, d);
                int slot = 0;
                // For example, 8 to 22 every 60 minutes runs m from 480 to 1320, which is 15
                // slots. The cap of 48 keeps each day inside its block of codes, 3000 + d * 48 +
                // slot.
                for (int m = fromM; m <= toM && slot < 48; m += every, slot++) {
                    Calendar cal = Calendar.getInstance(tz);
                    cal.set(dayCal.get(Calendar.YEAR), dayCal.get(Calendar.MONTH),
                            dayCal.get(Calendar.DATE), m / 60, m % 60, 0);
                    // The six-argument set leaves milliseconds unchanged, so they are cleared
                    // separately.
                    cal.set(Calendar.MILLISECOND, 0);
                    if (cal.getTimeInMillis() > now)
                        setExact(am, cal.getTimeInMillis(),
                                pi(ctx, 3000 + d * 48 + slot, "water", null, null), false, null);
                }
            }
        }

        // --- تذكير الدوا: كل وقت في Prefs.medsTimes() يتضبط منبّهه كل يوم ---
        if (pr.medsOn()) {
            // Each entry is "HH:mm". At most six valid entries are used, and invalid ones are
            // skipped without taking a slot. For example, the second valid time tomorrow gets 4000
            // + 10 + 1 = 4011. Every medicine alarm carries medsName as its label.
            String[] parts = pr.medsTimes().split(",");
            int slot = 0;
            for (String raw : parts) {
                if (slot >= 6) break;
                int[] hm = parseHm(raw);
                if (hm == null) continue;
                for (int d = 0; d < 2; d++) {
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(pr.tz()));
                    cal.add(Calendar.DAY_OF_YEAR, d);
                    cal.set(Calendar.HOUR_OF_DAY, hm[0]);
                    cal.set(Calendar.MINUTE, hm[1]);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    if (cal.getTimeInMillis() > now) {
                        setExact(am, cal.getTimeInMillis(),
                                pi(ctx, 4000 + d * 10 + slot, "med", null, pr.medsName()), false, null);
                    }
                }
                slot++;
            }
        }

        // يحدّث نفسه تلقائياً كل يوم (عشان أوقات الصلاة تفضل صح)
        Calendar nightly = Calendar.getInstance(TimeZone.getTimeZone(pr.tz()));
        // Tomorrow at 00:10 in the place's zone, code 350. AdhanReceiver's refresh branch calls
        // reschedule, which books the following night.
        nightly.add(Calendar.DAY_OF_YEAR, 1);
        nightly.set(Calendar.HOUR_OF_DAY, 0);
        nightly.set(Calendar.MINUTE, 10);
        nightly.set(Calendar.SECOND, 0);
        nightly.set(Calendar.MILLISECOND, 0);
        setExact(am, nightly.getTimeInMillis(), pi(ctx, 350, "refresh", null, null), false, null);

        // --- أذكار الصباح/المساء (لو مفعّلة) + تذكير النوم بالليل ---
        if (pr.adhkarMorning() || pr.adhkarEvening() || pr.adhkarSleep()) {
            long[] t = dayTimes(pr, 0);
            // When no valid custom time is set, the morning reminder falls back to today's fajr +
            // 5 minutes and the evening one to asr + 5 minutes. setExact skips a fallback that has
            // already passed.
            if (pr.adhkarMorning()) setExact(am, atTime(pr, pr.adhkarMTime(), t[0] + 5*60_000L), pi(ctx, 300, "adhkar-m", null, null), false, null);
            if (pr.adhkarEvening()) setExact(am, atTime(pr, pr.adhkarETime(), t[2] + 5*60_000L), pi(ctx, 301, "adhkar-e", null, null), false, null);
            // An empty time always falls back, so the sleep reminder is the next 22:00 from
            // sleepTime.
            if (pr.adhkarSleep())   setExact(am, atTime(pr, "", sleepTime(pr)),                 pi(ctx, 302, "adhkar-s", null, null), false, null);
        }

        // --- تذكير السنن بعد كل صلاة، وساعة الاستجابة آخر ساعة قبل مغرب الجمعة، والصيام كل ليلة ---
        // Codes are 1050 + d * 10 + i for sunnah, 1070 + d for istijaba and 1080 + d for fasting.
        // AdhanReceiver itself checks whether tomorrow is a fasting day.
        for (int d = 0; d < 2; d++) {
            long[] t = dayTimes(pr, d);
            if (pr.sunnahOn())
                for (int i = 0; i < 5; i++)
                    setExact(am, t[i] + 15 * 60_000L, pi(ctx, 1050 + d * 10 + i, "sunnah", PRAYERS[i], null), false, null);
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone(pr.tz()));
            day.add(Calendar.DAY_OF_YEAR, d);
            if (pr.istijabaOn() && day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                setExact(am, t[3] - 60 * 60_000L, pi(ctx, 1070 + d, "istijaba", null, null), false, null);
            if (pr.fastOn())
                setExact(am, t[4] + 30 * 60_000L, pi(ctx, 1080 + d, "fast", null, null), false, null);
        }

        // تذكير السلوى: بعد X دقيقة من دلوقتي، وبيتجدد مع كل إعادة جدولة
        if (pr.salawaMin() > 0) setExact(am, now + pr.salawaMin() * 60_000L, pi(ctx, 310, "salawa", null, null), false, null);
    }

    private static long sleepTime(Prefs pr) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(pr.tz()));
        c.set(Calendar.HOUR_OF_DAY, 22); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Next 22:00 in the place's zone; once today's has passed, tomorrow's.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** بيحوّل "06:00" لـمصفوفة [6,0] — أو null لو الصيغة غلط. */
    private static int[] parseHm(String s) {
        if (s == null) return null;
        // For example, " 7:05 " gives [7, 5], "06:00:30" gives [6, 0], and "7" or "25:00" give
        // null.
        String[] p = s.trim().split(":");
        if (p.length < 2) return null;
        try {
            int h = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) return null;
            return new int[]{h, m};
        } catch (Throwable ignore) { return null; }
    }

    /** الوقت "HH:mm" الجاي — لو مش مضبوط بيرجع fallback. */
    private static long atTime(Prefs pr, String hhmm, long fallback) {
        // Strings shorter than 4 characters after trimming go straight to the fallback, for
        // example the "" used for sleep.
        if (hhmm == null || hhmm.trim().length() < 4) return fallback;
        int[] hm = parseHm(hhmm);
        if (hm == null) return fallback;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(pr.tz()));
        c.set(Calendar.HOUR_OF_DAY, hm[0]); c.set(Calendar.MINUTE, hm[1]);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long t = c.getTimeInMillis();
        // لو الوقت النهارده فات (أو فاضل له أقل من 3 ثواني)، أجّله لبكرة
        if (t <= System.currentTimeMillis() + 3_000L) t += 24L * 3600_000L;
        return t;
    }

    /** جدولة إرجاع صوت الموبايل في الوقت المطلق whenUtc. */
    public static void scheduleUnsilence(Context ctx, long whenUtc) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, AdhanReceiver.class);
            i.putExtra("kind", "unsilence");
            i.setAction("com.midavo.app.ALARM.9091");
            // The fixed code 9091 means a new booking replaces any earlier unsilence alarm. The
            // catch retries with inexact set if the exact call throws.
            PendingIntent op = PendingIntent.getBroadcast(ctx, 9091, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenUtc, op);
        } catch (Throwable ignore) {
            try {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(ctx, AdhanReceiver.class);
                i.putExtra("kind", "unsilence");
                i.setAction("com.midavo.app.ALARM.9091");
                if (am != null)
                    am.set(AlarmManager.RTC_WAKEUP, whenUtc, PendingIntent.getBroadcast(ctx, 9091, i,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (Throwable ignore2) {}
        }
    }
}
