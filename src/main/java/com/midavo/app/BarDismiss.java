/*
 * Broadcast receiver that looks up the current round through Alarms.next and records it in Prefs.
 * It then cancels notification id 55, and swallows any failure.
 */
package com.midavo.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BarDismiss extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        try {
            Prefs prefs = new Prefs(c);
            Object[] nx = Alarms.next(prefs);
            // When Alarms.next gives null there is no round to dismiss. Index 1 is cast to Long
            // below.
            if (nx == null) return;
            // Mark the current round (nx[1]) as dismissed and remove the bar.
            prefs.setBarDismissedFor((Long) nx[1]);
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(Notifications.ID_BAR);
        } catch (Throwable ignored) { }
    }
}
