/*
 * Installs a process-wide uncaught-exception handler that writes the crash's stack trace to a file
 * in app storage and then passes the crash on to the handler that was installed before it.
 * takeLastCrash reads that file back once and deletes it, so each crash is reported at most one
 * time. It returns null until onCreate has set the static context.
 */
package com.midavo.app;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/** Captures the latest uncaught crash to a file. */
public class App extends Application {

    private static final String CRASH_FILE = "last_crash.txt";
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // The previous default handler is kept so the platform's own crash handling still runs
        // after the trace is saved.
        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // Each crash overwrites the file, so only the latest crash is kept. Any write
                    // failure is swallowed so it cannot hide the original crash.
                    FileOutputStream fos = new FileOutputStream(
                            new File(getFilesDir(), CRASH_FILE));
                    fos.write(sw.toString().getBytes("UTF-8"));
                    fos.close();
                } catch (Throwable ignored) { }
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    public static Context get() { return appContext; }

    /** Read and delete the last crash, if any. */
    public static String takeLastCrash() {
        if (appContext == null) return null;
        try {
            File f = new File(appContext.getFilesDir(), CRASH_FILE);
            if (!f.exists()) return null;
            byte[] buf = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf);
            fis.close();
            // The file is deleted before returning so the same crash is never returned twice.
            f.delete();
            return new String(buf, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }
}
