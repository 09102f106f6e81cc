/*
 * Creates the app's notification channels and builds and posts every notification it shows: the
 * playing adhan, plain and pre-adhan reminders, the ongoing next-prayer bar, and the adhkar,
 * salawat, sunnah, Friday and fasting reminders. adhan and reminder only build and return a
 * Notification for the caller to post, while the other public methods post directly through show
 * or NotificationManager. Each posting method calls ensure before posting, and the version-aware
 * builder picks a channel on API 26+ or a priority below it. Each kind posts under its own fixed
 * ID, so a new post replaces the previous notification of that kind. prayerBar reads Prefs and
 * Alarms.next and stays hidden once the user dismisses it for the same prayer time.
 */
package com.midavo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

/**
 * قنوات الإشعارات:
 * - "adhan_play": الأذان (صامت — الصوت يشتغل من التطبيق)
 * - "remind":     تذكير قبل الأذان
 * - "prayer_bar": شريط في الشريط العلوي فيه الصلاة الجاية + العد التنازلي + كام فاضل
 * - "adhkar":     تذكير الأذكار والسنن والصيام
 * - "salawat":    تذكير الصلاة على النبي
 */
public class Notifications {

    /**
     * These channel ID strings are stored by the system once created, so renaming one makes a new
     * channel and leaves the old one in the user's settings.
     */
    public static final String CH_SERVICE = "adhan_play";
    public static final String CH_REMIND  = "remind";
    public static final String CH_BAR     = "prayer_bar";

    /**
     * Fixed notification IDs: posting again with the same ID replaces the shown notification, and
     * cancel(ctx, id) removes it.
     */
    public static final int ID_SERVICE = 11;
    public static final int ID_REMIND  = 22;
    public static final int ID_BAR     = 55;
    public static final int ID_IQAMA   = 44;
    public static final int ID_FALLBACK= 33;

    /** قناة تذكير الأذكار، وبتستخدمها كمان تذكيرات السنن والجمعة والصيام. */
    public static final String CH_ADHKAR = "adhkar";
    public static final int ID_ADHKAR = 66;

    /** قناة تذكير الصلاة على النبي ﷺ — تنبيه هادي بصوت مخصص. */
    public static final String CH_SALAWA = "salawat";
    public static final int ID_SALAWA = 77;

    /** تذكير السنن الرواتب بعد الصلاة. */
    public static final int ID_SUNNAH = 88;

    /** تذكير ساعة الاستجابة يوم الجمعة قبل المغرب. */
    public static final int ID_ISTIJABA = 99;

    /** تذكير بالصيام. */
    public static final int ID_FAST = 111;

    /**
     * Safe to call before every post: createNotificationChannel on an existing ID only updates its
     * name and description, and the user's or the first call's importance and sound stay. Below
     * API 26 channels don't exist, so it returns at once.
     */
    public static void ensure(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // القناة دي صامتة: صوت الأذان بيتشغّل من التطبيق نفسه.
        NotificationChannel c = new NotificationChannel(CH_SERVICE, "الأذان والتذكيرات", NotificationManager.IMPORTANCE_LOW);
        c.setDescription("إشعار واحد لكل صلاة، وتذكير شرب الماء والدوا. الصوت بيشتغل من التطبيق نفسه.");
        c.setShowBadge(false);
        c.setSound(null, null);
        nm.createNotificationChannel(c);

        // تذكير قبل الأذان (اختياري)
        c = new NotificationChannel(CH_REMIND, "تنبيه قبل الأذان", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("تنبيه بيوصلك قبل الأذان بالدقايق اللي تختارها (اختياري)");
        nm.createNotificationChannel(c);

        c = new NotificationChannel(CH_BAR, "الصلاة الجاية", NotificationManager.IMPORTANCE_LOW);
        c.setDescription("إشعار دايم في الشريط فيه الصلاة الجاية وكام فاضل عليها (اختياري)");
        c.setShowBadge(false);
        c.setSound(null, null);
        nm.createNotificationChannel(c);

        // قناة أذكار الصباح/المساء/النوم
        c = new NotificationChannel(CH_ADHKAR, "تذكير الأذكار", NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("تذكير بأذكار الصباح والمساء والنوم");
        nm.createNotificationChannel(c);

        // قناة تذكير الصلاة على النبي — تنبيه هادي
        c = new NotificationChannel(CH_SALAWA, "تذكير الصلاة على النبي", NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("تنبيه هادي بالصلاة على النبي");
        c.setShowBadge(true);
        // صوت التنبيه من ملف raw/salawat بدل الصوت الافتراضي
        try {
            // android.resource URI pointing at the raw/salawat resource of this package. If
            // building the sound throws, the exception is swallowed and the channel is still
            // created, with the default sound.
            Uri rawUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/salawat");
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            c.setSound(rawUri, aa);
        } catch (Throwable ignored) {}
        nm.createNotificationChannel(c);
    }

    /**
     * On API 26+ the channel carries importance and sound. Below that the priority stands in for
     * it: only CH_REMIND gets high, and every other channel gets low, including the adhkar and
     * salawat ones that are default importance on 26+.
     */
    private static Notification.Builder builder(Context ctx, String ch) {
        if (Build.VERSION.SDK_INT >= 26) return new Notification.Builder(ctx, ch);
        Notification.Builder b = new Notification.Builder(ctx);
        if (CH_REMIND.equals(ch)) b.setPriority(Notification.PRIORITY_HIGH);
        else b.setPriority(Notification.PRIORITY_LOW);
        return b;
    }

    /** بيفتح التطبيق، ولو فيه رابط (مثلاً sunan/friday) بيتبعت في extra "hash". */
    private static PendingIntent openMain(Context ctx, String openHash) {
        // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward instead of stacking a
        // new one. A null openHash adds no extra.
        Intent mi = new Intent(ctx, MainActivity.class);
        mi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (openHash != null) mi.putExtra("hash", openHash);
        // Each page gets its own request code, 905 plus the hash's hash code, since extras don't
        // tell PendingIntents apart: FLAG_UPDATE_CURRENT refreshes only the one for the same page.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        return PendingIntent.getActivity(ctx, openHash == null ? 905 : 905 + openHash.hashCode(), mi,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** إشعار "جاري الأذان" دايم مع زر إيقاف. */
    public static Notification adhan(Context ctx, String prayerName) {
        // The Stop button sends this action string to AdhanService, which must recognise it for
        // the button to have any effect.
        Intent stop = new Intent(ctx, AdhanService.class).setAction(AdhanService.ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(ctx, 902, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the user can't swipe it away, and setOnlyAlertOnce keeps re-posts under the
        // same ID from alerting again.
        Notification.Builder b = builder(ctx, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("حان الآن وقت صلاة " + prayerName)
            .setContentText("الأذان شغال — اضغط عشان توقفه")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(openMain(ctx, null))
            .addAction(new Notification.Action.Builder(null, "إيقاف", stopPi).build());
        return b.build();
    }

    /** إشعار تذكير عادي (قناة adhan_play) — بيتقفل لوحده. */
    public static Notification reminder(Context ctx, String title, String text) {
        // Posted on the silent CH_SERVICE channel, so it shows without sound on API 26+. It is
        // removed when tapped.
        return builder(ctx, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx, null))
            .build();
    }

    public static void show(Context ctx, int id, Notification n) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any exception from notify is swallowed, so a failed post never reaches the caller.
        if (nm != null) try { nm.notify(id, n); } catch (Throwable ignored) {}
    }

    public static void cancel(Context ctx, int id) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(id);
        } catch (Throwable ignored) {}
    }

    /** Cancel the persistent prayer-status bar. */
    public static void cancelBar(Context ctx) { cancel(ctx, ID_BAR); }

    /** الصلاة الجاية في الشريط + العد التنازلي. */
    public static void prayerBar(Context ctx) {
        // Has three exits that cancel the bar: the setting is off, Alarms.next has no upcoming
        // prayer, or the user dismissed the bar for this same prayer time.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Prefs p = new Prefs(ctx);
        if (!p.prayerNotif()) { nm.cancel(ID_BAR); return; }
        // Alarms.next is read as {prayer name, Long epoch-ms time}.
        Object[] next = Alarms.next(p);
        if (next == null) { nm.cancel(ID_BAR); return; }
        String name = String.valueOf(next[0]);
        long at = (Long) next[1];
        // لو المستخدم قفل الإشعار لنفس الصلاة، منعرضوش تاني لحد ما يبقى فيه صلاة جاية جديدة (at مختلف).
        if (p.barDismissedFor() == at) { nm.cancel(ID_BAR); return; }
        // ensure runs only after the early exits, so no channel work happens when the bar is
        // hidden.
        ensure(ctx);
        // لما المستخدم يقفل الإشعار، نسجل أنه إتقفل عشان منعرضوش تاني لنفس الصلاة
        PendingIntent dismissPi = PendingIntent.getBroadcast(ctx, 911,
            new Intent(ctx, BarDismiss.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // نص الصلاة ووقتها («الظهر في …») بتنسيق Widget.clock
        String when = name + " في " + Widget.clock(at, p.tz());
        Notification.Builder b = builder(ctx, CH_BAR)
            .setSmallIcon(R.drawable.ic_stat)
            .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC) // يظهر على الشاشة المقفولة
            .setContentIntent(openMain(ctx, null))
            .setDeleteIntent(dismissPi);
        // Remaining ms to the prayer. It can be zero or negative if the time has just passed.
        long rem = at - System.currentTimeMillis();
        // setChronometerCountDown needs API 24, which is why the live countdown is gated here.
        if (Build.VERSION.SDK_INT >= 24) {
            // layout مخصص: الصلاة والوقت، وتحته عدّاد تنازلي حيّ
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.notif_prayer);
            rv.setTextViewText(R.id.np_title, when);
            rv.setChronometerCountDown(R.id.np_cd, true);
            // The chronometer counts on the elapsedRealtime clock, while at is wall-clock time, so
            // the base is rebuilt as now-elapsed plus the remaining ms. For example, 20 minutes
            // left gives a base 1,200,000 ms ahead, shown as 20:00 counting down. Clamping at 0
            // keeps the base from falling in the past.
            rv.setChronometer(R.id.np_cd, SystemClock.elapsedRealtime() + Math.max(0, rem), null, true);
            b.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(rv).setContentTitle(when).setContentText(Widget.span(rem));
            if (Build.VERSION.SDK_INT >= 26) b.setColor(0xFF1A6E52);
        } else {
            // ما قبل Android 7: العداد الحي مش مدعوم — سطر نصي نضيف.
            b.setContentTitle(when).setContentText(Widget.span(rem) + " · " + p.city());
        }
        // Re-posting under ID_BAR replaces the shown bar in place. Any exception is swallowed.
        try { nm.notify(ID_BAR, b.build()); } catch (Throwable ignored) {}
    }

    /** تذكير الأذكار: «اقرأ أذكار …» — بيفتح الأذكار في التطبيق. */
    public static void adhkar(Context ctx, String action) {
        // "adhkar-s" picks the sleep texts and "adhkar-e" the evening ones. Any other value,
        // including null, falls through to the morning texts.
        String what = "adhkar-s".equals(action) ? "أذكار النوم"
            : "adhkar-e".equals(action) ? "أذكار المساء" : "أذكار الصباح";
        String head = "adhkar-s".equals(action) ? "وقت النوم — افتح التطبيق واقرأ أذكار النوم"
                                                : "وقت " + what + " — افتح التطبيق واقرأها";
        // بيفتح التطبيق على صفحة الأذكار
        String openHash = "adhkar/27";
        ensure(ctx);
        Notification.Builder b = builder(ctx, CH_ADHKAR)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(what)
            .setContentText(head)
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx, openHash));
        // All three adhkar kinds share ID_ADHKAR, so a new one replaces any still shown.
        show(ctx, ID_ADHKAR, b.build());
    }

    /** تذكير الصلاة على النبي ﷺ: «صلِّ على النبي ﷺ».
     *  يفتح صفحة السنن (تبويب sunan في التطبيق). */
    public static void salawa(Context ctx) {
        ensure(ctx);
        Notification.Builder b = builder(ctx, CH_SALAWA)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("صلِّ على النبي ﷺ")
            .setContentText("اللهم صلِّ وسلِّم على نبينا محمد")
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx, "sunan"));
        // Posted on CH_SALAWA, so on API 26+ it plays that channel's raw/salawat sound.
        show(ctx, ID_SALAWA, b.build());
    }

    /** تذكير السنن الرواتب بعد الصلاة — إشعار عادي على قناة الأذكار بيفتح صفحة الصلاة في التطبيق. */
    public static void sunnah(Context ctx, String prayer) {
        ensure(ctx);
        String head = "السنن الرواتب بعد " + prayer;
        String txt = "الوتر بعد العشاء، والسنن الرواتب — التفاصيل والمصدر جوه التطبيق";
        // Shares the adhkar channel, but its own ID_SUNNAH lets it sit beside an adhkar reminder
        // instead of replacing it.
        Notification.Builder b = builder(ctx, CH_ADHKAR)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(head)
            .setContentText(txt)
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx, "salah"));
        show(ctx, ID_SUNNAH, b.build());
    }

    /** تذكير ساعة الاستجابة يوم الجمعة قبل المغرب —
     *  إشعار عادي (مش الأذان) بيفتح صفحة الجمعة في التطبيق. */
    public static void istijaba(Context ctx) {
        ensure(ctx);
        String head = "ساعة الاستجابة يوم الجمعة";
        String txt  = "آخر ساعة قبل المغرب — ادعي فيها (صحيح مسلم ٨٥٢)";
        // Own ID_ISTIJABA on the shared adhkar channel, so it sits beside the other reminders.
        Notification.Builder b = builder(ctx, CH_ADHKAR)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(head)
            .setContentText(txt)
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx, "sunan/friday"));
        show(ctx, ID_ISTIJABA, b.build());
    }

    /** تذكير بالصيام بكرة — إشعار عادي بيفتح الإعدادات. */
    public static void fasting(Context ctx, String dayLabel) {
        ensure(ctx);
        // dayLabel is shown as given after the word for tomorrow. ID_FAST keeps it separate from
        // the other reminders.
        Notification.Builder b = builder(ctx, CH_ADHKAR)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("تذكير صيام")
            .setContentText("بكرة " + dayLabel + " — لو ناوي تصوم")
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx, "settings"));
        show(ctx, ID_FAST, b.build());
    }

    /** إشعار التنبيه قبل الأذان بعدد الدقايق المحدد. */
    public static void reminderBefore(Context ctx, String name, int minutes) {
        ensure(ctx);
        Notification.Builder b = builder(ctx, CH_REMIND)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("قرب أذان " + name)
            .setContentText("فاضل " + Ui.human(minutes * 60000L) + " على الأذان")
            .setAutoCancel(true)
            .setContentIntent(openMain(ctx, null));
        // Below API 26 no channel supplies sound, so default sound and vibration are set here. On
        // 26+ the high-importance CH_REMIND channel gives them.
        if (Build.VERSION.SDK_INT < 26) b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        show(ctx, ID_REMIND, b.build());
    }
}
