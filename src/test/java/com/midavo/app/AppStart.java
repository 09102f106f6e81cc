/*
 * Starts MainActivity against a local StubServer. siteUrl and versionUrl are set to the server's
 * addresses before setup, so route() and the update check use it. The test then waits for the
 * update bar (the root's first child) to appear and prints the address the WebView (its second
 * child) loaded.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** The README's start command: launches MainActivity under Robolectric against the stand-ins in stubs/www. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        StubServer srv = new StubServer(new File("stubs/www"), 0);
        Prefs p = new Prefs(ctx());
        p.setString("siteUrl", srv.url("site/"));
        p.setString("versionUrl", srv.url("midavo-version.json"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The bar only becomes visible through showBar, so this waits until the check reports a
        // newer code than any dismissed one.
        await(() -> root.getChildAt(0).getVisibility() == View.VISIBLE);
        System.out.println("MainActivity loaded " + shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl()
                + "; update bar shown for " + srv.url("midavo-version.json"));
        srv.stop();
    }
}
