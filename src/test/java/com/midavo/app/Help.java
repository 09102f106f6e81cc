package com.midavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Shared test helpers: the app context, a place, the booked alarm codes and waiting. */
final class Help {
    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static Prefs cairo() {
        Prefs p = new Prefs(ctx());
        p.setCity("القاهرة", 30.0444, 31.2357, "Africa/Cairo");
        return p;
    }

    /** Request codes of the booked AdhanReceiver alarms, read back from their actions. */
    static Set<Integer> codes() {
        Set<Integer> s = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String act = shadowOf(a.operation).getSavedIntent().getAction();
            if (act != null && act.startsWith("com.midavo.app.ALARM.")) s.add(Integer.parseInt(act.substring(21)));
        }
        return s;
    }

    static Intent alarm(int code) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (("com.midavo.app.ALARM." + code).equals(i.getAction())) return i;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
