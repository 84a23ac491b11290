package de.ralnevex.downloader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for Spotify's web pages (https://open.spotify.com, short links on spotify.link and
 * spotify.app.link; served by Device on 127.0.0.1:443), built from the catalogue stubs/spotify.json:
 * /embed/TYPE/ID carries the entity in __NEXT_DATA__, /TYPE/ID gives the item count in
 * og:description, a short link redirects to its page. Unknown ids: 404.
 */
public class SpotifyStandIn implements HttpHandler {

    private final JSONObject catalogue;

    public SpotifyStandIn() throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/spotify.json")), StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try { serve(x); } catch (org.json.JSONException e) { throw new IOException(e); }
    }

    private void serve(HttpExchange x) throws IOException, org.json.JSONException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath().replaceFirst("^/", "");
        if (!host.equals("open.spotify.com")) {
            String target = catalogue.getJSONObject("short").optString(path, "");
            if (target.isEmpty()) { ServiceStandIn.send(x, 404, "text/html", "<html>Not found</html>"); return; }
            x.getResponseHeaders().set("Location", "https://open.spotify.com/" + target);
            x.sendResponseHeaders(302, -1);
            x.close();
            return;
        }
        boolean embed = path.startsWith("embed/");
        String key = embed ? path.substring(6) : path;
        JSONObject e = key.startsWith("short") ? null : catalogue.optJSONObject(key);
        if (e == null) { ServiceStandIn.send(x, 404, "text/html", "<html>Page not found</html>"); return; }
        if (embed) {
            JSONObject data = new JSONObject().put("props", new JSONObject().put("pageProps",
                    new JSONObject().put("state", new JSONObject().put("data", new JSONObject().put("entity", e)))));
            ServiceStandIn.send(x, 200, "text/html", "<!DOCTYPE html><html><head><title>" + e.optString("name")
                    + "</title></head><body><script id=\"__NEXT_DATA__\" type=\"application/json\">" + data
                    + "</script></body></html>");
        } else {
            // The page carries only og:title and og:description in its head, with an empty body,
            // unlike a real open.spotify.com page.
            JSONArray tl = e.optJSONArray("trackList");
            int items = tl == null ? 1 : tl.length();
            ServiceStandIn.send(x, 200, "text/html", "<!DOCTYPE html><html><head><meta property=\"og:title\" content=\""
                    + e.optString("name") + "\"/><meta property=\"og:description\" content=\"" + e.optString("name")
                    + " · " + items + " items\"/></head><body></body></html>");
        }
    }
}
