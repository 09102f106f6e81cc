/*
 * On boot, restores the silencer and then reschedules alarms. Each runs in its own try, so a
 * failure in the first never skips the second.
 */
package com.midavo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Restores scheduling and the silencer once the device boots. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        try { Silencer.restore(c.getApplicationContext()); } catch (Throwable ignored) { }
        try { Alarms.reschedule(c.getApplicationContext()); } catch (Throwable ignored) { }
    }
}
