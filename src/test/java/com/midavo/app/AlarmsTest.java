/*
 * Checks which alarms Alarms.reschedule books, read back through Help's codes() and alarm(), and
 * what AdhanReceiver, BootReceiver and PrayTimes produce. Most tests start from cairo(), which
 * sets a place in Prefs; the first test shows that without a place nothing is booked and next() is
 * null. Features are switched on through Prefs before rescheduling, then request codes and intent
 * extras are compared. Switching features off and rescheduling must remove their codes again.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    @Test public void nothingIsBookedWithoutAPlace() {
        Alarms.reschedule(ctx());
        assertTrue(codes().isEmpty());
        assertNull(Alarms.next(new Prefs(ctx())));
    }

    @Test public void booksTomorrowsAdhanRemindersAndTheNightlyRefresh() {
        Prefs p = cairo();
        // Each of the five values overrides the general lead time, and 0 falls back to it. So
        // alarm 2012 takes 20 from the third value, and 2013 takes the default 10.
        p.setRemindOn(true); p.setBefore(10); p.setBeforeCsv("0,0,20,0,0");
        Alarms.reschedule(ctx());
        Set<Integer> c = codes();
        for (int i = 0; i < 5; i++) { assertTrue(c.contains(1010 + i)); assertTrue(c.contains(2010 + i)); }
        assertTrue(c.contains(350));
        assertEquals("20", alarm(2012).getStringExtra("label"));
        assertEquals("10", alarm(2013).getStringExtra("label"));
        assertEquals("المغرب", alarm(1013).getStringExtra("prayer"));
        // Codes must disappear after rescheduling, so reschedule has to clear old bookings as well
        // as add new ones.
        p.setAdhanOn(false); p.setRemindOn(false);
        Alarms.reschedule(ctx());
        assertFalse(codes().contains(1010));
        assertFalse(codes().contains(2010));
    }

    @Test public void booksWaterMedsAdhkarAndSalawa() {
        Prefs p = cairo();
        p.setWaterOn(true); p.setWaterFrom(9); p.setWaterTo(11); p.setWaterEvery(60);
        // "bad" and "25:00" are dropped while " 07:05" is kept despite its leading space. That
        // leaves exactly two medicine codes, 4010 and 4011, with no 4012, each labelled with the
        // medicine name.
        p.setMedsOn(true); p.setMedsTimes("bad, 07:05,25:00,21:30"); p.setMedsName("ضغط");
        p.setAdhkar(true, true, true); p.setAdhkarTimes("06:00", "17:00"); p.setSalawa(30);
        Alarms.reschedule(ctx());
        Set<Integer> c = codes();
        // Tomorrow's water slots 9:00, 10:00, 11:00 and both valid medicine times.
        assertTrue(c.containsAll(java.util.Arrays.asList(3048, 3049, 3050, 4010, 4011, 300, 301, 302, 310)));
        // A 9 to 11 window every 60 minutes gives three slots, so a fourth code must not exist.
        assertFalse(c.contains(3051));
        assertFalse(c.contains(4012));
        assertEquals("ضغط", alarm(4011).getStringExtra("label"));
    }

    @Test public void booksSunnahIstijabaAndFastingWhenOn() {
        Prefs p = cairo();
        p.setSunnahOn(true); p.setIstijabaOn(true); p.setFastOn(true);
        Alarms.reschedule(ctx());
        Set<Integer> c = codes();
        for (int i = 0; i < 5; i++) assertTrue(c.contains(1060 + i));
        assertEquals("sunnah", alarm(1060).getStringExtra("kind"));
        assertTrue(c.contains(1081));
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The expected value follows tomorrow's weekday in Cairo, so the assertion holds on any
        // day.
        assertEquals(tomorrow.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY, c.contains(1071));
        p.setSunnahOn(false); p.setIstijabaOn(false); p.setFastOn(false);
        Alarms.reschedule(ctx());
        assertFalse(codes().contains(1060));
        assertFalse(codes().contains(1081));
    }

    @Test public void bootRestoresTheRingerAndBooksAgain() {
        // A stored ringer of 2 must be put back on boot, which resets prevRinger to -1.
        cairo().setPrevRinger(2);
        new BootReceiver().onReceive(ctx(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(codes().contains(1010));
        assertEquals(-1, new Prefs(ctx()).prevRinger());
    }

    @Test public void receiverTurnsEachKindIntoItsNotification() {
        cairo();
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        String[][] kinds = {{"remind", "" + Notifications.ID_REMIND}, {"adhkar-e", "" + Notifications.ID_ADHKAR},
            {"salawa", "" + Notifications.ID_SALAWA}, {"sunnah", "" + Notifications.ID_SUNNAH},
            {"istijaba", "" + Notifications.ID_ISTIJABA}};
        for (String[] k : kinds)
            new AdhanReceiver().onReceive(ctx(), new Intent().putExtra("kind", k[0]).putExtra("prayer", "العصر").putExtra("label", "15"));
        for (String[] k : kinds) assertNotNull(k[0], shadowOf(nm).getNotification(Integer.parseInt(k[1])));
        assertEquals("قرب أذان العصر", shadowOf(nm).getNotification(Notifications.ID_REMIND).extras.getString("android.title"));
        // Each reminder opens its own page, though later ones were posted after it.
        assertEquals("adhkar/27", shadowOf(shadowOf(nm).getNotification(Notifications.ID_ADHKAR).contentIntent).getSavedIntent().getStringExtra("hash"));
        assertTrue(codes().contains(1010));
    }

    /** "Tomorrow" is moved over forty days by shifting the default zone, whose offset the receiver's calendar follows. */
    @Test public void fastingReminderGoesBeforeMondaysThursdaysAndTheHijriWhiteDays() {
        cairo();
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int k = -20; k <= 20; k++) {
                // Each k moves the zone a whole day. At the ends, ±20 days is ±1 728 000 000 ms,
                // which still fits the int offset. The 41 runs cover at least one of each weekday
                // and a span of Hijri days.
                TimeZone.setDefault(new SimpleTimeZone(k * 86_400_000, "shifted"));
                nm.cancelAll();
                new AdhanReceiver().onReceive(ctx(), new Intent().putExtra("kind", "fast"));
                Calendar t = Calendar.getInstance(); t.add(Calendar.DAY_OF_YEAR, 1);
                // The expected Hijri day comes from java.time's HijrahDate for tomorrow's civil
                // date.
                int dow = t.get(Calendar.DAY_OF_WEEK), h = HijrahDate.from(LocalDate.of(t.get(Calendar.YEAR),
                        t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH))).get(ChronoField.DAY_OF_MONTH);
                // Monday and Thursday are checked first, so a Monday on Hijri day 13 expects the
                // Monday text.
                String want = dow == Calendar.MONDAY ? "يوم الاثنين" : dow == Calendar.THURSDAY ? "يوم الخميس"
                        : h >= 13 && h <= 15 ? "من الأيام البيض" : null;
                Notification n = shadowOf(nm).getNotification(Notifications.ID_FAST);
                // The message carries the date and Hijri day, so a failure names the day that
                // broke.
                assertEquals(t.getTime() + " hijri " + h, want == null ? null : "بكرة " + want + " — لو ناوي تصوم",
                        n == null ? null : n.extras.getString("android.text"));
            }
        } finally { TimeZone.setDefault(zone); }
    }

    @Test public void polarDayLeavesTheTimesTheSunNeverReachesUnset() {
        // Svalbard at midsummer: the sun neither sets nor dips to the fajr or isha angle.
        PrayTimes.Times t = PrayTimes.compute(2026, 6, 21, 78.22, 15.65, 4);
        // Times the sun never reaches come back as 0, while dhuhr is still computed for that day.
        assertArrayEquals(new long[]{0, 0, 0, 0}, new long[]{t.fajr, t.sunrise, t.maghrib, t.isha});
        assertTrue(t.dhuhr > PrayTimes.utcMidnight(2026, 6, 21));
    }

    @Test public void adhanAndClipsGoToTheServiceWithThePrayer() {
        cairo();
        new AdhanReceiver().onReceive(ctx(), new Intent().putExtra("kind", "adhan").putExtra("prayer", "الظهر"));
        new AdhanReceiver().onReceive(ctx(), new Intent().putExtra("kind", "water"));
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent adhan = app.getNextStartedService(), water = app.getNextStartedService();
        assertEquals("adhan", adhan.getStringExtra("mode"));
        assertEquals("الظهر", adhan.getStringExtra("prayer"));
        // The adhan intent carries no sound extra; AdhanServiceTest shows the chosen tone still
        // plays.
        assertNull(adhan.getStringExtra("sound"));
        assertEquals("clip", water.getStringExtra("mode"));
    }
}
