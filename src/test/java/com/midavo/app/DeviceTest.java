/*
 * Exercises the device-facing helpers under Robolectric shadows: Compass with a rotation-vector
 * sensor, Silencer with the notification-policy grant and ringer modes, the adhan path that mutes
 * and books an unsilence alarm, and App's crash handler. Each test prepares shadow state first,
 * calls the helper, then reads back the heading, ringer mode, booked codes or saved crash.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test public void compassTurnsRotationIntoAHeading() {
        SensorManager sm = (SensorManager) ctx().getSystemService(Context.SENSOR_SERVICE);
        // With no rotation-vector sensor registered, start fails.
        assertFalse(Compass.start(ctx()));
        Sensor rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rot);
        assertTrue(Compass.start(ctx()));
        // The heading stays at -1 until the first sensor event arrives.
        assertEquals(-1f, Compass.heading(), 0f);
        // A quarter turn about the vertical axis: azimuth -90 degrees, reported as 270.
        float h = (float) Math.sin(Math.PI / 4);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rot)
                .setValues(new float[]{0, 0, h, (float) Math.cos(Math.PI / 4)}).build());
        assertEquals(270f, Compass.heading(), 0.5f);
        Compass.stop();
        // After stop, no listener is left on the sensor manager and the heading is back to -1.
        assertFalse(shadowOf(sm).hasListener(null));
        assertEquals(-1f, Compass.heading(), 0f);
    }

    @Test public void silencerNeedsTheGrantAndRestoresTheEarlierMode() {
        AudioManager am = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Without the policy grant, mute fails and the ringer stays on vibrate.
        assertFalse(Silencer.mute(ctx()));
        shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        assertTrue(Silencer.mute(ctx()));
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        // The unsilence time is a minute ahead, so recover must leave the phone silent.
        new Prefs(ctx()).setUnsilenceAt(System.currentTimeMillis() + 60_000);
        Silencer.recover(ctx());
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        // The unsilence kind puts back the saved vibrate mode and resets prevRinger to -1.
        new AdhanReceiver().onReceive(ctx(), new android.content.Intent().putExtra("kind", "unsilence"));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        assertEquals(-1, new Prefs(ctx()).prevRinger());
    }

    @Test public void adhanMutesAndBooksTheUnsilenceAlarm() {
        // Turns on silencing for 20 minutes and grants access, so the adhan can mute the phone.
        Prefs p = cairo(); p.setSilentOn(true); p.setSilentMin(20);
        shadowOf((NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        new AdhanReceiver().onReceive(ctx(), new android.content.Intent().putExtra("kind", "adhan"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        assertTrue(codes().contains(9091));
    }

    @Test public void crashIsSavedOnceAndPassedOn() {
        final Throwable[] passed = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is installed before App.onCreate, so App's handler can be seen
        // passing the same exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        try {
            ((App) ctx()).onCreate();
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, passed[0]);
            // The saved report holds the exception's text and is handed out once; the second take
            // returns null.
            assertTrue(App.takeLastCrash().contains("java.lang.RuntimeException: boom"));
            assertNull(App.takeLastCrash());
        } finally { Thread.setDefaultUncaughtExceptionHandler(before); }
    }
}
