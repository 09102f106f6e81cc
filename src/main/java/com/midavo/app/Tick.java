/*
 * Runs one refresh cycle per alarm: it updates the home-screen widget, updates the prayer bar
 * notification, and then decides whether to arm the next alarm. Each step is wrapped on its own,
 * so a failure in the widget or the notification skips neither the other step nor the
 * rescheduling. The chain continues only while schedule finds the prayer notification enabled or
 * at least one widget placed. Otherwise schedule cancels the alarm and the ticking stops until
 * schedule is called again.
 */
package com.midavo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Once-a-minute ticker: refreshes the widget and the prayer bar notification, then schedules
 *  the next tick while either of them is in use.
 *
 *  It's an inexact, non-wakeup alarm (no wakelock), so a tick may come late. */
public class Tick extends BroadcastReceiver {

    static final String ACTION = "com.midavo.app.TICK";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try { Widget.refresh(ctx); } catch (Throwable ignored) {}
        try { Notifications.prayerBar(ctx); } catch (Throwable ignored) {}
        // Each alarm is a one-shot set, so this call is what keeps the next tick coming.
        schedule(ctx);
    }

    private static PendingIntent pi(Context ctx) {
        Intent it = new Intent(ctx, Tick.class);
        it.setAction(ACTION);
        // The fixed request code 910 and the fixed action produce a matching PendingIntent every
        // time, so set replaces any pending tick rather than adding a second one, and cancel finds
        // it.
        return PendingIntent.getBroadcast(ctx, 910, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Schedules the next minute if the prayer notification is on or a widget exists,
     *  otherwise cancels it. */
    public static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            boolean prayerNotif = new Prefs(ctx).prayerNotif();
            int widgets = AppWidgetManager.getInstance(ctx)
                    .getAppWidgetIds(new ComponentName(ctx, Widget.class)).length;
            boolean need = prayerNotif || widgets > 0;
            // Plain RTC with set fires once, 60 seconds from now, and does not wake the device
            // from sleep.
            if (need) am.set(AlarmManager.RTC, System.currentTimeMillis() + 60_000, pi(ctx));
            else am.cancel(pi(ctx));
        } catch (Throwable ignored) {}
    }
}
