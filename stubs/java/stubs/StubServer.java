/*
 * Stand-in for the app's website, its update server and the recitation server, none of which can
 * be had here: a small HTTP server on 127.0.0.1 that serves the files of one folder, answers a
 * "Range: bytes=N-" or "bytes=N-M" request with 206 and that part, and 404 for what is missing.
 * Usage: java stubs/java/stubs/StubServer.java FOLDER PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {
    private final HttpServer http;

    /** Port 0 takes any free port; port() tells which. */
    public StubServer(File root, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> serve(root, ex));
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String url(String path) { return "http://127.0.0.1:" + port() + "/" + path; }
    public void stop() { http.stop(0); }

    private static void serve(File root, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(root, path.endsWith("/") ? path + "index.html" : path);
        if (path.contains("..") || !f.isFile()) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        byte[] all = Files.readAllBytes(f.toPath());
        int from = 0, to = all.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0].trim());
            if (r[1].trim().length() > 0) to = Math.min(to, Integer.parseInt(r[1].trim()));
            if (from > to) { ex.sendResponseHeaders(416, -1); ex.close(); return; }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
                : path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "text/html; charset=utf-8");
        int len = to - from + 1;
        ex.sendResponseHeaders(code, len > 0 ? len : -1);
        try (OutputStream out = ex.getResponseBody()) { if (len > 0) out.write(all, from, len); }
    }

    public static void main(String[] a) throws IOException {
        StubServer s = new StubServer(new File(a[0]), Integer.parseInt(a[1]));
        System.out.println("stand-in server for " + a[0] + " on " + s.url(""));
    }
}
