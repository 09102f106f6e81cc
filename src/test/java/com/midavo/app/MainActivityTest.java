/*
 * Tests MainActivity. The content root holds a ViewGroup whose child 0 is the update bar and child
 * 1 the WebView. The activity loads the site URL with a route taken from the intent's "hash"
 * extra, exposes a "Midavo" JavaScript bridge whose setCity books alerts, sends the "settings"
 * route to SettingsActivity, and downloads a newer APK. It installs that APK only when the file's
 * SHA-256 matches the hash in the version file.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private StubServer srv;

    /**
     * srv is created only by the update test, hence the null check.
     */
    @After public void stop() { if (srv != null) srv.stop(); }

    private ActivityController<MainActivity> start(Intent extra) {
        // setup() takes the activity through create, start and resume, so the page has loaded by
        // the time this returns.
        return Robolectric.buildActivity(MainActivity.class, extra.setClass(ctx(), MainActivity.class)).setup();
    }

    private static ViewGroup root(MainActivity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    @Test public void startLoadsTheSiteRouteAndTheBridgeSetsTheCity() throws Exception {
        Prefs p = new Prefs(ctx()); p.setAutoUpdate(false); p.setString("siteUrl", "http://127.0.0.1:9/site/");
        ActivityController<MainActivity> c = start(new Intent().putExtra("hash", "sunan"));
        WebView web = (WebView) root(c.get()).getChildAt(1);
        // The loaded URL is the siteUrl preference followed by "#" and the hash extra.
        assertEquals("http://127.0.0.1:9/site/#sunan", shadowOf(web).getLastLoadedUrl());
        // No alerts are booked while no city is set.
        assertTrue(codes().isEmpty());

        MainActivity.Bridge js = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Midavo");
        js.setCity("القاهرة", 30.0444, 31.2357, "Africa/Cairo");
        // Setting a city through the bridge books the alarm with request code 1010.
        assertTrue(codes().contains(1010));
        assertTrue(js.times(0).startsWith("{\"fajr\":"));

        c.newIntent(new Intent().putExtra("hash", "settings"));
        // A new intent with the "settings" route opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void updateBarDownloadsChecksAndInstalls() throws Exception {
        byte[] apk = "not really an apk".getBytes("UTF-8");
        Files.write(new File(www.getRoot(), "m.apk").toPath(), apk);
        StringBuilder sha = new StringBuilder();
        // Lowercase hex SHA-256 of the APK bytes, two digits per byte, as the version file lists
        // it.
        for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", x));
        Files.write(new File(www.getRoot(), "v.json").toPath(),
                ("{\"versionCode\":2,\"versionName\":\"2.0\",\"apk\":\"m.apk\",\"sha256\":\"" + sha + "\"}").getBytes("UTF-8"));
        srv = new StubServer(www.getRoot(), 0);
        new Prefs(ctx()).setString("versionUrl", srv.url("v.json"));

        MainActivity a = start(new Intent()).get();
        ViewGroup bar = (ViewGroup) root(a).getChildAt(0);
        // The bar appears only after the background check finds version 2.
        await(() -> bar.getVisibility() == View.VISIBLE);
        bar.getChildAt(1).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer gets a content URI, not a file path, for the file named after the version
        // code.
        assertEquals("content://com.midavo.app.apkfile/midavo-2.apk", i.getDataString());
        assertArrayEquals(apk, Files.readAllBytes(new File(ctx().getCacheDir(), "updates/midavo-2.apk").toPath()));

        Updater.Info bad = new Updater.Info(); bad.code = 3; bad.url = srv.url("m.apk"); bad.sha = "00";
        // The hash does not match, so download returns null and keeps no file.
        assertNull(MainActivity.download(ctx(), bad));
        assertFalse(new File(ctx().getCacheDir(), "updates/midavo-3.apk").exists());
    }
}
