/*
 * Tests SettingsActivity with Cairo saved as the city. Switches are found by their order on screen
 * and options by their exact label; each check reads back Prefs and the booked alarms.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The views of one class under v, in screen order, whose text (if given) matches. */
    private static <T extends View> List<T> all(View v, Class<T> k, String text, List<T> out) {
        // text is compared only after a cast to TextView, so a non-null text with a class that is
        // not a TextView would throw.
        if (k.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) out.add(k.cast(v));
        // Visits parents before children in child order, so the list follows screen order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), k, text, out);
        return out;
    }

    @Test public void controlsSaveAndRebookTheAlerts() {
        Prefs p = cairo();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = a.findViewById(android.R.id.content);

        all(screen, Switch.class, null, new ArrayList<>()).get(0).setChecked(false);
        assertFalse(p.adhanOn());
        // Turning off the first switch removes alarm 1010.
        assertFalse(codes().contains(1010));

        all(screen, Switch.class, null, new ArrayList<>()).get(1).setChecked(true);
        all(screen, TextView.class, Ui.ar(20) + " دقيقة", new ArrayList<>()).get(0).performClick();
        assertEquals(20, p.before());
        // Choosing 20 minutes saves it and rebooks alarm 2010 with the label "20".
        assertEquals("20", alarm(2010).getStringExtra("label"));

        all(screen, Switch.class, null, new ArrayList<>()).get(2).setChecked(true);
        all(screen, TextView.class, Ui.ar(90) + " دقيقة", new ArrayList<>()).get(0).performClick();
        assertEquals(90, p.waterEvery());

        all(screen, TextView.class, Sounds.label(2), new ArrayList<>()).get(0).performClick();
        assertEquals("a3", p.sound());
        // Picking the sound with label 2 stores "a3" and marks the tone as pending.
        assertTrue(p.tonePending());
    }
}
