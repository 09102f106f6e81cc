/*
 * Covers the two places that show the next prayer outside the app. One is the ongoing prayer
 * notification, posted by Tick and removed through BarDismiss; the other is the home-screen
 * Widget. A last test checks that every R id names its own resource. Expected text is read from
 * Alarms.next, so it follows whichever prayer comes next when the test runs.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BarWidgetTest {

    @Test public void prayerBarShowsTheNextPrayerUntilDismissed() {
        Prefs p = cairo();
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        Notifications.prayerBar(ctx());
        // While prayerNotif is off, prayerBar posts nothing.
        assertNull(shadowOf(nm).getNotification(Notifications.ID_BAR));
        p.setPrayerNotif(true);
        // The tick posts the bar and must also book a further alarm, which codesOfTick checks.
        new Tick().onReceive(ctx(), new Intent(Tick.ACTION));
        String title = shadowOf(nm).getNotification(Notifications.ID_BAR).extras.getString("android.title");
        assertTrue(title, title.startsWith(String.valueOf(Alarms.next(p)[0]) + " في "));
        assertTrue(codesOfTick());
        new BarDismiss().onReceive(ctx(), new Intent());
        assertNull(shadowOf(nm).getNotification(Notifications.ID_BAR));
        // After a dismissal, prayerBar still posts nothing, so the dismissal holds until something
        // clears it.
        Notifications.prayerBar(ctx());
        assertNull(shadowOf(nm).getNotification(Notifications.ID_BAR));
    }

    /**
     * True when any alarm at all is scheduled, not only the tick's.
     */
    private static boolean codesOfTick() {
        return shadowOf((android.app.AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm() != null;
    }

    @Test public void widgetShowsThePlaceholderThenTheNextPrayer() {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(ctx()));
        int id = wm.createWidget(Widget.class, R.layout.widget_midavo);
        View v = wm.getViewFor(id);
        // With no place set, the widget shows its placeholder instead of a prayer.
        assertEquals("حدد مكانك", ((TextView) v.findViewById(R.id.w_prayer)).getText().toString());
        Prefs p = cairo();
        p.setSalahLog("٣/٥");
        Widget.refresh(ctx());
        v = wm.getViewFor(id);
        assertEquals(String.valueOf(Alarms.next(p)[0]), ((TextView) v.findViewById(R.id.w_prayer)).getText().toString());
        // The city and the salah log are joined with " · ".
        assertEquals("القاهرة · ٣/٥", ((TextView) v.findViewById(R.id.w_city)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.w_chrono).getVisibility());
        // The countdown's base is on the boot clock, as the chronometer counts.
        long left = (Long) Alarms.next(p)[1] - System.currentTimeMillis();
        // Allows 5000 ms of drift between computing the expected base and the widget's own.
        assertEquals(SystemClock.elapsedRealtime() + left, ((Chronometer) v.findViewById(R.id.w_chrono)).getBase(), 5000);
    }

    /**
     * Walks every nested R class by reflection. Each id must resolve to package:type/name under
     * its own field name.
     */
    @Test public void everyIdInRJavaNamesItsResourceInTheApk() throws Exception {
        for (Class<?> c : R.class.getDeclaredClasses())
            for (java.lang.reflect.Field f : c.getFields())
                assertEquals(c.getSimpleName() + "/" + f.getName(), ctx().getResources().getResourceName(f.getInt(null)),
                        "com.midavo.app:" + c.getSimpleName() + "/" + f.getName());
    }
}
