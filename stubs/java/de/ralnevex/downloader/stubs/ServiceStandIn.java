package de.ralnevex.downloader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own sign-in service, https://dl-service.example (served by Device on
 * 127.0.0.1:443): sign-in page and login poll, account status, speed test and the Spotify list.
 * It never unlocks an account (that is the licence check), and answers the list with 402. A token
 * it did not issue gets its web server's 401 error page.
 */
public class ServiceStandIn implements HttpHandler {

    static final String USER = "Testnutzer";
    /** n → token once the login page was opened for n; issued tokens. */
    private final Map<String, String> logins = new ConcurrentHashMap<>();
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String n = query(x, "n");
        switch (path) {
            case "/downloader/app-login": {
                String token = Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(System.nanoTime());
                tokens.put(token, true);
                logins.put(n, token);
                send(x, 200, "text/html", "<html><body>Angemeldet als " + USER + ". Zurück zur App.</body></html>");
                return;
            }
            case "/api/downloader/app-poll": {
                String t = logins.get(n);
                send(x, 200, "application/json", t == null ? "{}"
                        : "{\"token\":\"" + t + "\",\"name\":\"" + USER + "\",\"unlocked\":false}");
                return;
            }
            case "/api/downloader/status": {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.startsWith("Bearer ") && tokens.containsKey(auth.substring(7)))
                    send(x, 200, "application/json", "{\"login\":true,\"unlocked\":false,\"name\":\"" + USER + "\"}");
                else send(x, 401, "text/html", "<html><body><h1>401 Unauthorized</h1></body></html>");
                return;
            }
            case "/downloader/api/speedtest":
                speed(x, Integer.parseInt(query(x, "kb")));
                return;
            case "/downloader/api/spotify/list":
                send(x, 402, "application/json", "{\"error\":\"not unlocked\"}");
                return;
            default:
                send(x, 404, "application/json", "{}");
        }
    }

    /** kb KiB in 64-KiB pieces at about 16 MiB/s: a network is slower than loopback. */
    private static void speed(HttpExchange x, int kb) throws IOException {
        x.sendResponseHeaders(200, kb * 1024L);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream o = x.getResponseBody()) {
            for (long left = kb * 1024L; left > 0; left -= chunk.length) {
                o.write(chunk, 0, (int) Math.min(left, chunk.length));
                o.flush();
                try { Thread.sleep(4); } catch (InterruptedException e) { return; }
            }
        }
    }

    static String query(HttpExchange x, String key) {
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String p : q.split("&"))
            if (p.startsWith(key + "=")) return java.net.URLDecoder.decode(p.substring(key.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
