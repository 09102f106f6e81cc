/*
 * Drives the path from an alarm broadcast to the playing service under Robolectric. fire() gives
 * AdhanReceiver a kind and the Asr prayer, takes the service intent it started, and runs
 * AdhanService through create and one start command. playable() registers a single raw tone with
 * ShadowMediaPlayer so only that source can be prepared. The tests then check whether the service
 * stopped itself and what its foreground notification offers.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {

    /** Only this raw resource can be played; any other data source makes the service stop. */
    private static void playable(int raw) {
        // MediaInfo gives 60 000 ms of length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx(),
                Uri.parse("android.resource://com.midavo.app/" + raw)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    private static AdhanService fire(String kind) {
        new AdhanReceiver().onReceive(ctx(), new Intent().putExtra("kind", kind).putExtra("prayer", "العصر"));
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(AdhanService.class, svc).create().startCommand(0, 1).get();
    }

    @Test public void scheduledAdhanPlaysTheChosenToneWithAStopButton() {
        cairo().setSound("a7");
        playable(R.raw.a7);
        AdhanService s = fire("adhan");
        assertFalse(shadowOf(s).isStoppedBySelf());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("حان الآن وقت صلاة العصر", n.extras.getString("android.title"));
        assertEquals(1, n.actions.length);
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(AdhanService.ACTION_STOP, stop.getAction());
        // Passing the notification's saved stop intent back as start 2 is what must stop the
        // service.
        s.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void waterClipPlaysTheShortCutOfTheChosenTone() {
        cairo().setSound("a3");
        // With tone a3 chosen, the water clip is wm3, not a3, so only wm3 is made playable.
        playable(R.raw.wm3);
        AdhanService s = fire("water");
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertNull(shadowOf(s).getLastForegroundNotification().actions);
    }

    @Test public void unplayableSoundStopsTheService() {
        // Nothing is registered for a2, so preparing the tone fails and the service stops itself.
        cairo().setSound("a2");
        assertTrue(shadowOf(fire("adhan")).isStoppedBySelf());
    }
}
