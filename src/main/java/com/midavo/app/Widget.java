/*
 * Builds the home-screen widget that shows the next prayer's name, its clock time, the city and a
 * countdown, and opens the app when tapped. onUpdate, onEnabled and refresh all push the
 * RemoteViews from build to widget ids, and they also call Tick.schedule. The clock and span
 * helpers format times with Arabic-Indic digits through digits.
 */
package com.midavo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * أنقر الودجت → يفتح التطبيق. الوقت المتبقي عدّاد حيّ (Chronometer) يحسبه النظام
 * من tick إلى tick دون تحديث يدوي، مع احتياط عند غياب دعم setChronometerCountDown.
 */
public class Widget extends AppWidgetProvider {

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        // Each id has its own try, so a failure for one widget still lets the others update.
        for (int id : ids) try { m.updateAppWidget(id, build(c)); } catch (Throwable ignored) {}
        scheduleTick(c);
    }
    @Override public void onEnabled(Context c) { refresh(c); scheduleTick(c); }
    @Override public void onDisabled(Context c) { Tick.schedule(c); }

    public static void refresh(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            // The ids come from the manager for this provider class, so refresh can run outside a
            // widget broadcast. A single try wraps the loop, so one failure stops the remaining
            // ids.
            int[] ids = m.getAppWidgetIds(new ComponentName(c, Widget.class));
            for (int id : ids) m.updateAppWidget(id, build(c));
        } catch (Throwable ignored) {}
    }

    static void scheduleTick(Context c) { Tick.schedule(c); }

    static RemoteViews build(Context c) {
        Prefs p = new Prefs(c);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_midavo);
        // The result is read as the prayer name at index 0 and its time in epoch milliseconds at
        // index 1. A null result takes the placeholder branch.
        Object[] nx = Alarms.next(p);

        // النقر على الودجت → يفتح التطبيق مباشرة، كمان لما لسه مفيش مكان
        Intent app = new Intent(c, MainActivity.class);
        app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code 901 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // rebuilds.
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(
            c, 901, app, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (nx == null) {                       // لم يُحدَّد موقع بعد
            v.setTextViewText(R.id.w_prayer, "حدد مكانك");
            v.setTextViewText(R.id.w_time, "—");
            v.setTextViewText(R.id.w_city, p.city().length() > 0 ? p.city() : "من التطبيق");
            try { v.setViewVisibility(R.id.w_chrono, View.GONE); } catch (Throwable ignored) {}
            return v;
        }

        String name = String.valueOf(nx[0]);
        long ms = (long) nx[1];
        v.setTextViewText(R.id.w_prayer, name);
        v.setTextViewText(R.id.w_time, clock(ms, p.tz()));
        String salah = p.salahLog();
        // When the salah log is non-empty, it follows the city after a middle dot.
        v.setTextViewText(R.id.w_city,
            (salah != null && salah.length() > 0) ? (p.city() + " · " + salah) : p.city());

        // العدّاد الحيّ: يحسب تنازلياً بنفسه
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The system ticks the countdown mode itself between rebuilds, on the
                // elapsedRealtime clock, so the base is now-elapsed plus the time left. If either
                // call throws, the static text from span is shown instead.
                v.setChronometerCountDown(R.id.w_chrono, true);
                v.setChronometer(R.id.w_chrono, SystemClock.elapsedRealtime() + (ms - System.currentTimeMillis()), null, true);
                v.setViewVisibility(R.id.w_chrono, View.VISIBLE);
                v.setViewVisibility(R.id.w_left, View.GONE);
            } catch (Throwable e) {
                v.setViewVisibility(R.id.w_chrono, View.GONE);
                v.setViewVisibility(R.id.w_left, View.VISIBLE);
                // Static text is computed once per build and changes only when the widget is
                // rebuilt.
                v.setTextViewText(R.id.w_left, span(ms - System.currentTimeMillis()));
            }
        } else {
            v.setViewVisibility(R.id.w_chrono, View.GONE);
            v.setViewVisibility(R.id.w_left, View.VISIBLE);
            v.setTextViewText(R.id.w_left, span(ms - System.currentTimeMillis()));
        }
        return v;
    }

    public static String clock(long ms, String tz) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz)); cal.setTimeInMillis(ms);
        int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE);
        // Converts to 12-hour time: 13:05 gives h12=1, producing "١:٠٥ م", and 0:30 gives 12.
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return digits(h12 + ":" + pad(m)) + " " + (h < 12 ? "ص" : "م");
    }

    public static String span(long ms) {
        // Integer division truncates, so 59999 ms or any negative remainder shows the
        // under-a-minute text. 125 minutes gives hr=2 and r=5, which uses the hours-and-minutes
        // form.
        long mn = ms / 60000; if (mn < 1) return "متبقي أقل من دقيقة";
        long hr = mn / 60, r = mn % 60;
        if (hr == 0) return "متبقي " + digits(""+r) + " دقيقة";
        if (r == 0) return "متبقي " + digits(""+hr) + " ساعة";
        return "متبقي " + digits(""+hr) + " ساعة و" + digits(""+r) + " دقيقة";
    }

    private static String pad(int n) { String s = ""+n; return digits(s.length()<2 ? "0"+s : s); }
    public static String digits(String s) {
        StringBuilder b = new StringBuilder(s.length());
        // Each ASCII digit is shifted into the Arabic-Indic range starting at U+0660, so '7'
        // becomes '٧'. Other characters pass through unchanged.
        for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i); if (ch >= '0' && ch <= '9') ch = (char)(ch - '0' + 0x0660); b.append(ch); }
        return b.toString();
    }
}
