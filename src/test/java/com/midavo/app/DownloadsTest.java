/*
 * Tests downloads against a StubServer that serves a temporary folder over local HTTP. QuranDl
 * fetches single surahs and reports progress through a callback, DlService works through a
 * reciter's list of URLs in the background and publishes its status through state(), and Updater
 * compares a version file's code with the app's own. Work on other threads posts results back to
 * the main looper, so every check goes through await, which idles that looper every 50 ms and
 * fails after 200 tries.
 */
package com.midavo.app;

import static com.midavo.app.Help.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    private StubServer srv;
    /**
     * Its bytes run 0, 1, …, 255 and then wrap, so a copy taken from the wrong offset would not
     * match.
     */
    private final byte[] mp3 = new byte[150000];

    @Before public void serve() throws Exception {
        for (int i = 0; i < mp3.length; i++) mp3[i] = (byte) i;
        Files.write(new File(www.getRoot(), "1.mp3").toPath(), mp3);
        // A file that exists but is much shorter than the real one; the test expects it to be
        // reported as a failure.
        Files.write(new File(www.getRoot(), "short.mp3").toPath(), new byte[5000]);
        // Port 0 makes the server take any free port, and srv.url() builds links that include it.
        srv = new StubServer(www.getRoot(), 0);
    }

    @After public void stop() { srv.stop(); }

    /**
     * Downloads one surah for reciter "r" and returns every progress value it reported. A
     * CopyOnWriteArrayList lets await read the list while callbacks add to it. The method returns
     * once 100 (done) or -1 (failed) appears.
     */
    private List<Integer> quran(int surah, String path) throws Exception {
        List<Integer> got = new CopyOnWriteArrayList<>();
        QuranDl.start(ctx(), "r", surah, srv.url(path), got::add);
        await(() -> got.contains(100) || got.contains(-1));
        return got;
    }

    @Test public void quranSavesTheFileAndReportsProgress() throws Exception {
        List<Integer> got = quran(1, "1.mp3");
        assertEquals(0, (int) got.get(0));
        assertEquals(100, (int) got.get(got.size() - 1));
        assertTrue(QuranDl.saved(ctx(), "r", 1));
        // The list is JSON keyed by reciter_surah, with the saved size in bytes as the value.
        assertEquals("{\"r_1\":150000}", QuranDl.list(ctx()));
        assertEquals(1, QuranDl.savedCount(ctx(), "r"));
        // A missing file and a short one both fail and leave nothing behind.
        assertEquals(-1, (int) last(quran(2, "none.mp3")));
        assertEquals(-1, (int) last(quran(3, "short.mp3")));
        // Only surah 1's 150000 bytes count, because the two failed surahs added nothing.
        assertEquals(150000, QuranDl.usedBytes(ctx(), "r"));
        QuranDl.deleteReciter(ctx(), "r");
        assertEquals("{}", QuranDl.list(ctx()));
    }

    /**
     * Never empty here, because quran() returns only after 100 or -1 has been added.
     */
    private static Integer last(List<Integer> l) { return l.get(l.size() - 1); }

    @Test public void reciterDownloadResumesAPartialFile() throws Exception {
        byte[] head = new byte[40000]; Arrays.fill(head, (byte) 'x');
        Files.write(new File(QuranDl.dir(ctx()), "r_1.part").toPath(), head);
        Intent i = new Intent().putExtra(DlService.EXTRA_REC, "r")
                .putExtra(DlService.EXTRA_URLS, "[\"" + srv.url("1.mp3") + "\",\"" + srv.url("none.mp3") + "\"]");
        Robolectric.buildService(DlService.class, i).create().startCommand(0, 1);
        await(() -> !DlService.running);
        byte[] got = Files.readAllBytes(QuranDl.file(ctx(), "r", 1).toPath());
        assertEquals(mp3.length, got.length);
        assertArrayEquals(head, Arrays.copyOf(got, 40000));
        assertArrayEquals(Arrays.copyOfRange(mp3, 40000, mp3.length), Arrays.copyOfRange(got, 40000, got.length));
        // The state counts both URLs: one done, one failed, and 150000 bytes for the finished
        // file.
        assertEquals("{\"running\":false,\"rec\":\"r\",\"done\":1,\"total\":2,\"failed\":1,\"paused\":false,\"bytes\":150000}", DlService.state());
    }

    private static Intent reciter(String rec, String url) {
        return new Intent().putExtra(DlService.EXTRA_REC, rec).putExtra(DlService.EXTRA_URLS, "[\"" + url + "\"]");
    }

    @Test public void aSecondStartWaitsForTheEarlierWorkerToStop() throws Exception {
        // A bare socket that accepts but does not answer, so the first worker stalls after it
        // connects.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServiceController<DlService> c = Robolectric.buildService(DlService.class,
                    reciter("a", "http://127.0.0.1:" + slow.getLocalPort() + "/a.mp3")).create().startCommand(0, 1);
            Socket s = slow.accept();
            // A second start, with startId 2, for another reciter while the first worker is still
            // blocked.
            c.withIntent(reciter("r", srv.url("1.mp3"))).startCommand(0, 2);
            Thread.sleep(500);
            // After half a second, reciter r has not been saved, so the second request has not run
            // alongside the first.
            assertFalse(QuranDl.saved(ctx(), "r", 1));
            // Answering now lets the first worker finish if it is still reading. The write may
            // fail if that worker has already closed the connection.
            try { s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 150000\r\n\r\n".getBytes("UTF-8")); s.getOutputStream().write(mp3); }
            catch (java.io.IOException cut) { /* the first worker hung up once it saw the new start */ }
            s.close();
            await(() -> QuranDl.saved(ctx(), "r", 1) && !DlService.running);
            assertFalse(QuranDl.file(ctx(), "a", 1).exists());
            // The state shows only the second request: one URL, done.
            assertEquals("{\"running\":false,\"rec\":\"r\",\"done\":1,\"total\":1,\"failed\":0,\"paused\":false,\"bytes\":150000}", DlService.state());
        }
    }

    /**
     * Writes a version file with the given code and runs Updater.check. The result comes back as
     * "none <reached>" or "<code> <url>". A one-element array carries that result out of the
     * anonymous class.
     */
    private String check(int code) throws Exception {
        Files.write(new File(www.getRoot(), "v.json").toPath(), ("{\"versionCode\":" + code + ",\"apk\":\"m.apk\"}").getBytes("UTF-8"));
        String[] out = new String[1];
        Updater.check(ctx(), new Updater.Check() {
            public void none(boolean reached) { out[0] = "none " + reached; }
            public void found(Updater.Info in) { out[0] = in.code + " " + in.url; }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    @Test public void updaterFindsNewerButNotEqualAndFailsWithoutServer() throws Exception {
        new Prefs(ctx()).setString("versionUrl", srv.url("v.json"));
        // The reported URL is the apk name resolved next to the version file, with "?v=" and the
        // code added.
        assertEquals("2 " + srv.url("m.apk?v=2"), check(2));
        // Code 1 is not reported as an update, but reached is true because the server answered.
        assertEquals("none true", check(1));
        srv.stop();
        // With the server stopped, reached is false.
        assertEquals("none false", check(2));
    }
}
