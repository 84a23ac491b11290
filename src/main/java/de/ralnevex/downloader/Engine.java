/*
 * Runs the app's download engine. A single background executor initialises the YoutubeDL and
 * FFmpeg libraries and checks for an engine update when the last successful check is over a day
 * old. Each state change goes to listeners on the main thread, and callers that need the engine
 * wait in waitReady until start has finished or failed. start must run before the account and
 * update calls, because they use the application context it stores. info turns a link into an Info
 * on a new thread, either by reading Spotify pages plus a server list or from a YoutubeDL JSON
 * dump, and findOnYouTube scores search results to match a Spotify track to a YouTube video.
 */
package de.ralnevex.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

public final class Engine {

    /**
     * Single thread, so start's initialisation and update check and any later update() run one
     * after another and never overlap.
     */
    private static final ExecutorService EX = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks are posted here so they always run on the main thread, whichever thread
     * called set.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> LISTENERS = new ArrayList<>();

    /**
     * volatile because ready and state are written on the executor thread and read from info
     * threads and the UI.
     */
    private static volatile boolean ready;
    private static volatile String state = "init";
    private static volatile String text = "Starte Engine …";
    private static Context app;

    public interface Listener { void onEngine(String state, String text); }
    public static boolean isReady() { return ready; }
    public static String state() { return state; }
    public static String text() { return text; }
    /**
     * The new listener is called at once with the current state, so a screen added after start
     * still sees the latest status.
     */
    public static void addListener(Listener l) { LISTENERS.add(l); l.onEngine(state, text); }
    public static void removeListener(Listener l) { LISTENERS.remove(l); }

    /**
     * The fields are updated first, then the post is made. The lambda captures s and t, so
     * listeners see this exact pair even if a later set has already changed the fields. Looping
     * over a copy lets a listener remove itself during the callback without a
     * ConcurrentModificationException.
     */
    private static void set(String s, String t) {
        state = s; text = t;
        MAIN.post(() -> { for (Listener l : new ArrayList<>(LISTENERS)) l.onEngine(s, t); });
    }

    public static void start(Context context) {
        // The static field keeps the application context rather than whatever context the caller
        // passed.
        app = context.getApplicationContext();
        EX.execute(() -> {
            try {
                set("init", "Starte Engine …");
                YoutubeDL.getInstance().init(app);
                FFmpeg.getInstance().init(app);
                // ready is set before the update check, so waitReady callers can go ahead while
                // the check runs. An init failure leaves ready false and ends in the error state.
                ready = true;
                // Auto-Update 1x taeglich (best effort)
                SharedPreferences sp = app.getSharedPreferences("engine", Context.MODE_PRIVATE);
                // A missing key reads as 0, so the first start always checks.
                if (System.currentTimeMillis() - sp.getLong("checked", 0) > DateUtils.DAY_IN_MILLIS) {
                    // notify is false here, so doUpdate only shows its update state and the
                    // following set reports ready.
                    doUpdate(false);
                }
                set("ready", "Engine " + version());
            } catch (Throwable e) {
                set("error", "Engine-Fehler: " + e.getMessage());
            }
        });
    }

    /**
     * Falls back to the word "bereit" when the library gives no version or throws, so the status
     * text never contains null.
     */
    public static String version() {
        try {
            String v = YoutubeDL.getInstance().versionName(app);
            return v == null ? "bereit" : v;
        } catch (Throwable t) { return "bereit"; }
    }

    private static void doUpdate(boolean notify) {
        set("update", "Prüfe auf Engine-Update …");
        try {
            YoutubeDL.UpdateStatus st = YoutubeDL.getInstance()
                    .updateYoutubeDL(app, YoutubeDL.UpdateChannel._STABLE);
            // The timestamp is written only after updateYoutubeDL returns. If it throws, nothing
            // is stored and the next start checks again.
            app.getSharedPreferences("engine", Context.MODE_PRIVATE).edit()
                    .putLong("checked", System.currentTimeMillis()).apply();
            if (notify) set("ready", (st == YoutubeDL.UpdateStatus.DONE ? "Aktualisiert: " : "Aktuell: ") + version());
        } catch (Throwable t) {
            if (notify) set("ready", "Update fehlgeschlagen (" + t.getMessage() + ") · " + version());
        }
    }

    public static void update() {
        // Queued on the single executor so it cannot overlap start's init. Before the engine is
        // ready the request is dropped without a message.
        EX.execute(() -> { if (ready) doUpdate(true); });
    }

    // ── Konto ─────────
    public static volatile Acct acct = new Acct();
    /**
     * Time of the last successful status fetch; zero makes the next acctStatus call go to the
     * server.
     */
    private static long acctAt;

    /**
     * Account flags as returned by the server; a fresh instance means logged out, not unlocked,
     * with an empty name and error.
     */
    public static final class Acct {
        public boolean login, unlocked;
        public String name = "", error = "";
    }

    private static SharedPreferences acctPrefs() {
        return app.getSharedPreferences("acct", Context.MODE_PRIVATE);
    }
    public static String token() {
        // Returns an empty token before start has set app, so callers can test isEmpty without a
        // null check.
        return app == null ? "" : acctPrefs().getString("token", "");
    }
    public static void setToken(String t) {
        acctPrefs().edit().putString("token", t == null ? "" : t).apply();
        // Resetting acctAt drops the one-minute cache, so the next acctStatus fetches the status
        // for the new token.
        acctAt = 0;
    }

    /**
     * Returns {status code, body}. Error responses still yield their body from the error stream,
     * and a missing stream gives an empty body. The token is sent only when bearer is true and one
     * is stored.
     */
    static String[] http(String path, boolean bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(path).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "Sample-Downloader-Android");
        String tk = token();
        if (bearer && !tk.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + tk);
        int code = c.getResponseCode();
        java.io.InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (is == null) return new String[]{String.valueOf(code), ""};
        try (java.io.InputStream in = is) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0 && b.size() < 8_000_000) b.write(buf, 0, n);
            return new String[]{String.valueOf(code), b.toString("UTF-8")};
        }
    }

    public static Acct acctStatus(boolean force) {
        // No token means logged out, so the cached account is reset without any request.
        if (token().isEmpty()) return (acct = new Acct());
        // Within 60 s of the last successful fetch the cached object is returned; force skips
        // this.
        if (!force && System.currentTimeMillis() - acctAt < 60000) return acct;
        Acct a = new Acct();
        try {
            String[] r = http("https://dl-service.example/api/downloader/status", true);
            if ("401".equals(r[0])) {          // Token abgelaufen/widerrufen
                setToken("");
                a.error = "Anmeldung abgelaufen – bitte neu anmelden.";
                return (acct = a);
            }
            // An empty body is read as an empty object, so the fields fall back to false and the
            // empty name.
            org.json.JSONObject j = new org.json.JSONObject(r[1].isEmpty() ? "{}" : r[1]);
            a.login = j.optBoolean("login");
            a.unlocked = j.optBoolean("unlocked");
            a.name = j.optString("name", "");
            acct = a; acctAt = System.currentTimeMillis();
            return a;
        } catch (Exception e) {      // Netzfehler → gecachten Token als eingeloggt nutzen
            // On a network or parse error the last cached Acct is marked logged in and returned.
            // unlocked and name keep their earlier values, and acctAt is not refreshed, so the
            // next call tries again.
            Acct x = acct; x.login = true; return x;
        }
    }

    /**
     * Polled with the code n. Returns null while the server has no token yet or on any error, and
     * stores the token and a logged-in Acct once one arrives.
     */
    public static Acct pollLogin(String n) {
        try {
            String[] r = http("https://dl-service.example/api/downloader/app-poll?n=" + n, false);
            org.json.JSONObject j = new org.json.JSONObject(r[1]);
            String t = j.optString("token", "");
            if (t.isEmpty()) return null;
            setToken(t);
            Acct a = new Acct();
            a.login = true; a.unlocked = j.optBoolean("unlocked");
            a.name = j.optString("name", "");
            acct = a; acctAt = System.currentTimeMillis();
            return a;
        } catch (Exception e) { return null; }
    }

    // ── Speedtest ─────
    public static volatile double netSpeed = 0;       // Bytes/s, 0 = unbekannt

    /**
     * Times a 4096 KB download. The clock starts at the first chunk, whose bytes are not counted,
     * so only bytes received after t0 enter the rate. Example: 3,000,000 counted bytes over 1.5 s
     * give 2,000,000 bytes/s. Fewer than 300,000 bytes, a run under 0.03 s or any error leaves the
     * previous netSpeed, which is returned either way.
     */
    public static double speedTest() {
        try {
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(
                    "https://dl-service.example/downloader/api/speedtest?kb=4096").openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "Sample-Downloader-Android");
            try (java.io.InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536]; int n; long t0 = 0, total = 0;
                while ((n = in.read(buf)) > 0) { if (t0 == 0) t0 = System.nanoTime(); else total += n; }
                double s = (System.nanoTime() - t0) / 1e9;
                if (s > 0.03 && total > 300_000) netSpeed = total / s;
            }
        } catch (Exception ignore) {}
        return netSpeed;
    }

    // ── Spotify: direkte embed-Auflösung, Rest via open.spotify.com ─
    private static final java.util.regex.Pattern SP_URI = java.util.regex.Pattern.compile(
            "^spotify:(track|album|playlist|artist):([A-Za-z0-9]{10,40})$");
    /**
     * SP_URI must match the whole string. SP_URL is anchored only at the start, so query
     * parameters after the id are allowed, and it accepts optional intl- and embed segments.
     * SP_ANY has no anchor, so it finds a link inside a redirect URL or HTML.
     */
    private static final java.util.regex.Pattern SP_URL = java.util.regex.Pattern.compile(
            "^https?://(?:open|play)\\.spotify\\.com/(?:intl-[a-z-]+/)?(?:embed/)?"
          + "(track|album|playlist|artist)/([A-Za-z0-9]{10,40})");
    private static final java.util.regex.Pattern SP_ANY = java.util.regex.Pattern.compile(
            "open\\.spotify\\.com/(?:intl-[a-z-]+/)?(track|album|playlist|artist)/([A-Za-z0-9]{10,40})");

    /** {type,id} | {"short",url} | {"unsupported"} | null */
    static String[] spotifyRef(String u) {
        // Order matters. Exact URI and URL forms come first. Any other open or play link, such as
        // a podcast path, is marked unsupported. Short links are then passed on for resolving, and
        // anything else returns null so the caller takes the generic path.
        String t = u.trim();
        java.util.regex.Matcher m = SP_URI.matcher(t);
        if (m.find()) return new String[]{m.group(1), m.group(2)};
        m = SP_URL.matcher(t);
        if (m.find()) return new String[]{m.group(1), m.group(2)};
        if (t.matches("(?i)^https?://(open|play)\\.spotify\\.com/.*")) return new String[]{"unsupported"};
        if (t.matches("(?i)^https?://spotify\\.(app\\.)?link/.*")) return new String[]{"short", t};
        return null;
    }

    /** Begriffe im Titel, die auf eine abweichende Fassung hindeuten. */
    private static final java.util.regex.Pattern NOISE = java.util.regex.Pattern.compile(
            "(?i)\\b(slowed|reverb|sped ?up|nightcore|8d|karaoke|instrumental|cover|remix|"
          + "live|acoustic|reaction|1 hour|10 hours|bass ?boost(ed)?|2\\.0|edit|version|mashup)\\b");
    /**
     * Entry cap for accounts that are not unlocked, and also the embed track count at which the
     * full count is looked up.
     */
    public static final int FREE_LIMIT = 100;
    private static final String UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36";

    /**
     * Unlike http, any status of 400 or above throws with a message for the user. Redirects are
     * followed, and the final URL is returned in slot 0 with the body.
     */
    private static String[] httpGet(String u, String ua) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new java.net.URL(u).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", ua);
        c.setRequestProperty("Accept-Language", "de-DE,de;q=0.9");
        int code = c.getResponseCode();
        if (code == 404) throw new IllegalStateException("Spotify-Link nicht gefunden (privat oder gelöscht?).");
        if (code >= 400) throw new IllegalStateException("Spotify antwortet nicht (" + code + ").");
        try (java.io.InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0 && b.size() < 8_000_000) b.write(buf, 0, n);
            return new String[]{ String.valueOf(c.getURL()), b.toString("UTF-8") };
        }
    }

    /** Titel aus der embed-Seite (__NEXT_DATA__), Gesamtzahl über open.spotify.com (OG-HTML). */
    private static void spotifyInfo(String[] ref, Info i) throws Exception {
        // Fills i from Spotify. Throws IllegalStateException with a user message for unsupported
        // links, unresolvable short links, unreadable pages or an empty track list.
        if ("unsupported".equals(ref[0]))
            throw new IllegalStateException("Unterstützt werden Spotify-Songs, -Alben, -Playlists und -Künstler (keine Podcasts).");
        if ("short".equals(ref[0])) {
            String[] r = httpGet(ref[1], UA);
            // The final URL and the body are searched together, so the id is found whether it
            // appears in the redirect target or only in the HTML.
            java.util.regex.Matcher m = SP_ANY.matcher(r[0] + " " + r[1]);
            if (!m.find()) throw new IllegalStateException("Spotify-Kurzlink konnte nicht aufgelöst werden.");
            ref = new String[]{ m.group(1), m.group(2) };
        }
        String type = ref[0], id = ref[1];
        String html = httpGet("https://open.spotify.com/embed/" + type + "/" + id, UA)[1];
        java.util.regex.Matcher nd = java.util.regex.Pattern.compile(
                "<script id=\"__NEXT_DATA__\"[^>]*>([\\s\\S]*?)</script>").matcher(html);
        if (!nd.find()) throw new IllegalStateException("Spotify-Seite konnte nicht gelesen werden.");
        // Any missing level of this path throws JSONException, which info turns into an error
        // message.
        org.json.JSONObject e = new org.json.JSONObject(nd.group(1))
                .getJSONObject("props").getJSONObject("pageProps").getJSONObject("state")
                .getJSONObject("data").getJSONObject("entity");
        String title = firstNonEmpty(e.optString("name"), e.optString("title"), "Spotify");
        org.json.JSONArray img = e.optJSONObject("visualIdentity") != null
                ? e.optJSONObject("visualIdentity").optJSONArray("image") : null;
        if (img == null && e.optJSONObject("coverArt") != null)
            img = e.optJSONObject("coverArt").optJSONArray("sources");
        String cover = "";
        if (img != null) {                              // größtes Bild bis 700px
            int best = 0;
            for (int k = 0; k < img.length(); k++) {
                org.json.JSONObject o = img.optJSONObject(k);
                int w = o.optInt("maxWidth", 0);
                // Picks the widest image no wider than 700 px: widths 64, 300 and 640 give the 640
                // one. With only larger images cover stays empty.
                if (w > 0 && w <= 700 && w > best) { best = w; cover = o.optString("url", ""); }
            }
        }
        i.tracks.clear();
        if ("track".equals(type)) {
            Track t = new Track(); t.n = 1; t.title = title;
            org.json.JSONArray as = e.optJSONArray("artists");
            if (as != null) for (int k = 0; k < as.length(); k++) {
                String an = as.optJSONObject(k).optString("name");
                if (!an.isEmpty()) t.artists.add(an);
            }
            t.artist = String.join(", ", t.artists);
            // Embed durations are divided by 1000 to give the seconds that score compares against.
            t.duration = e.optLong("duration", 0) / 1000;
            i.tracks.add(t);
        } else {
            org.json.JSONArray tl = e.optJSONArray("trackList");
            if (tl != null) for (int k = 0; k < tl.length(); k++) {
                org.json.JSONObject o = tl.optJSONObject(k);
                // Entries without a title and episode items are skipped, and n counts only kept
                // tracks, so numbering runs 1, 2, 3 without gaps.
                if (o == null || o.optString("title").isEmpty() || "episode".equals(o.optString("entityType"))) continue;
                Track t = new Track(); t.n = i.tracks.size() + 1; t.title = o.optString("title");
                // subtitle kann mehrere Interpreten enthalten (Komma oder geschütztes Leerzeichen)
                for (String s : o.optString("subtitle").split("[,\\u00a0]+")) if (!s.trim().isEmpty()) t.artists.add(s.trim());
                t.artist = String.join(", ", t.artists);
                t.duration = o.optLong("duration", 0) / 1000;
                if ("album".equals(type)) t.album = title;
                i.tracks.add(t);
            }
        }
        if (i.tracks.isEmpty()) throw new IllegalStateException("Keine Titel gefunden – ist die Playlist öffentlich?");
        i.total = i.tracks.size();

        // Anzahl kommt direkt von Spotify (og:description, kein Login noetig).
        if (i.tracks.size() >= FREE_LIMIT && !"track".equals(type)) {
            try {
                // Requests the normal page with a different user agent to read its og:description
                // tag; any failure keeps total at the embed count.
                String od = httpGet("https://open.spotify.com/" + type + "/" + id, "facebookexternalhit/1.1")[1];
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                        "og:description\" content=\"[^\"]*?(\\d[\\d.]*)\\s+(?:items|songs|Songs|Titel|Elemente)").matcher(od);
                // Dots are thousands separators here, so "1.234 songs" gives 1234; total only ever
                // grows.
                if (m.find()) i.total = Math.max(i.total, Integer.parseInt(m.group(1).replace(".", "")));
            } catch (Exception ignore) {}
        }

        // Playlist komplett über den eigenen Server nachziehen; die embed-Seite
        // liefert nur einen Teil der Playlist.
        if ("playlist".equals(type) && i.total > i.tracks.size()) {
            try {
                String[] r = http("https://dl-service.example/downloader/api/spotify/list?id=" + id, true);
                // 402 marks the list as locked; the body is then read as empty and the embed
                // tracks stay.
                if ("402".equals(r[0])) i.locked = true;
                org.json.JSONObject o = new org.json.JSONObject("200".equals(r[0]) ? r[1] : "{}");
                org.json.JSONArray items = o.optJSONArray("items");
                // The server list replaces the embed tracks only when it has more entries. Its
                // durations are used as given, without the division by 1000.
                if (items != null && items.length() > i.tracks.size()) {
                    List<Track> full = new ArrayList<>();
                    for (int k = 0; k < items.length(); k++) {
                        org.json.JSONObject item = items.optJSONObject(k);
                        if (item == null || item.optString("title").isEmpty()) continue;
                        Track t = new Track(); t.n = full.size() + 1; t.title = item.optString("title");
                        org.json.JSONArray as = item.optJSONArray("artists");
                        if (as != null) for (int m = 0; m < as.length(); m++) t.artists.add(as.optString(m));
                        t.artist = item.optString("artist");
                        t.duration = item.optLong("duration", 0);
                        full.add(t);
                    }
                    i.tracks.clear(); i.tracks.addAll(full); i.total = Math.max(i.total, full.size());
                }
            } catch (Exception ignore) {}
        }

        i.spotify = true; i.spType = type; i.url = "https://open.spotify.com/" + type + "/" + id;
        // Artist pages list top songs, so the title says so and the uploader is the artist name
        // itself.
        i.title = "artist".equals(type) ? title + " – Top-Songs" : title;
        i.uploader = "track".equals(type) ? i.tracks.get(0).artist
                   : "artist".equals(type) ? title : firstNonEmpty(e.optString("subtitle"), "");
        // Total duration is the sum of track durations, with unknown ones counting as zero.
        long dur = 0; for (Track t : i.tracks) dur += t.duration;
        i.duration = dur;
        i.thumb = cover; i.isList = !"track".equals(type);
        i.count = i.tracks.size();
        i.site = "Spotify"; i.ok = true;
    }

    /**
     * Lowercases the text, splits accents off with NFKD and drops them, removes parenthesised and
     * bracketed parts, and turns other characters into single spaces; "Café (Remastered)" becomes
     * "cafe".
     */
    private static String norm(String s) {
        String n = java.text.Normalizer.normalize(s == null ? "" : s.toLowerCase(java.util.Locale.ROOT),
                java.text.Normalizer.Form.NFKD);
        return n.replaceAll("\\p{M}", "").replaceAll("\\(.*?\\)|\\[.*?]", " ")
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Trefferpunkte eines YouTube-Kandidaten. */
    private static int score(Track want, org.json.JSONObject e, int pos) {
        // Each step down the result list costs 3 points. Example: the second result (pos 1, -3)
        // with an exact title (+30), a matching artist (+10) and a duration within 3 s (+20)
        // scores 57.
        int s = -pos * 3;
        String title = e.optString("title");
        String nt = norm(title), w = norm(want.title);
        if (!nt.isEmpty() && nt.equals(w)) s += 30;
        else if (!w.isEmpty() && !nt.isEmpty() && (nt.contains(w) || w.contains(nt))) s += 15;
        java.util.regex.Matcher bad = NOISE.matcher(title);
        // A noise word such as remix costs 40 points unless the wanted title also contains it, so
        // a search for a remix does not punish remixes.
        if (bad.find() && !want.title.toLowerCase(java.util.Locale.ROOT).contains(bad.group().toLowerCase(java.util.Locale.ROOT))) s -= 40;
        String chan = norm(firstNonEmpty(e.optString("channel"), e.optString("uploader"), ""));
        boolean ok = false;
        for (String a : want.artists) { String na = norm(a); if (!na.isEmpty() && (chan.contains(na) || nt.contains(na))) { ok = true; break; } }
        if (ok) s += 10;
        long d = (long) e.optDouble("duration", 0);
        if (d > 0 && want.duration > 0) {
            long dd = Math.abs(d - want.duration);
            // A duration off by up to 3 s earns 20 and up to 10 s earns 10. Off by 11 to 30 s
            // earns nothing, and more than 30 s costs 30.
            s += dd <= 3 ? 20 : dd <= 10 ? 10 : dd > 30 ? -30 : 0;
        }
        return s;
    }

    /** Besten YouTube-Treffer für einen Spotify-Track suchen (ytmusic#songs → ytsearch6). */
    static String findOnYouTube(Track track, String tag) throws YoutubeDL.CanceledException {
        // With several artists only the first two go into the query.
        String query = (track.artists.size() > 1 ? track.artists.get(0) + " " + track.artists.get(1) : track.artist)
                + " " + track.title;
        // The second value of each source is a bonus added to every score from it, so music search
        // results win ties over general search results.
        String[][] srcs = { { "https://music.youtube.com/search?q=" + enc(query.trim()) + "#songs", "5" },
                            { "ytsearch6:" + query.trim() + " audio", "0" } };
        String bestId = null; int bestScore = Integer.MIN_VALUE;
        for (String[] src : srcs) {
            // If the music search already gave a result scoring 15 or more, the general search is
            // skipped.
            if (bestId != null && bestScore >= 15) break;   // guter Treffer reicht
            // Cancellation is rethrown to the caller; any other failure just moves on to the next
            // source.
            try {
                YoutubeDLRequest rq = new YoutubeDLRequest(src[0]);
                rq.addOption("-J"); rq.addOption("--flat-playlist"); rq.addOption("--no-warnings");
                if (src[1].equals("5")) rq.addOption("--playlist-end", 5);  // nur die ersten 5 Treffer
                // tag is passed as the process id of the request; the progress callback does
                // nothing.
                YoutubeDLResponse r = YoutubeDL.getInstance().execute(rq, tag, (p, l, c) -> Unit.INSTANCE);
                org.json.JSONArray results = new org.json.JSONObject(r.getOut()).optJSONArray("entries");
                if (results == null) continue;
                for (int k = 0; k < results.length(); k++) {
                    org.json.JSONObject e = results.optJSONObject(k);
                    if (e == null || e.optString("id").isEmpty()) continue;
                    int s = score(track, e, k) + Integer.parseInt(src[1]);
                    if (s > bestScore) { bestScore = s; bestId = e.optString("id"); }
                }
            } catch (YoutubeDL.CanceledException ce) { throw ce;
            } catch (Throwable ignore) {}
        }
        // Returns null when neither source yields a result with an id.
        return bestId == null ? null : "https://www.youtube.com/watch?v=" + bestId;
    }

    private static String enc(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    public interface InfoCallback { void done(Info info); }

    /**
     * Runs on a new thread per call and always posts the result to the main thread; on failure ok
     * is false and error holds a friendly message.
     */
    public static void info(String url, InfoCallback cb) {
        new Thread(() -> {
            Info i = new Info(); i.url = url;
            try {
                String[] sp = spotifyRef(url);
                // Spotify links do not wait for the engine, since that path uses plain HTTP.
                if (sp != null) {                       // Spotify eigener Weg
                    spotifyInfo(sp, i);
                    MAIN.post(() -> cb.done(i));
                    return;
                }
                waitReady();
                YoutubeDLRequest req = new YoutubeDLRequest(url);
                req.addOption("-J");
                req.addOption("--flat-playlist");   // Playlists NICHT entpacken
                req.addOption("--no-warnings");
                YoutubeDLResponse r = YoutubeDL.getInstance().execute(req);
                org.json.JSONObject j = new org.json.JSONObject(r.getOut());
                i.isList = "playlist".equals(j.optString("_type"));
                i.title = j.optString("title", url);
                i.uploader = firstNonEmpty(j.optString("uploader"), j.optString("channel"), j.optString("uploader_id"));
                i.duration = (long) j.optDouble("duration", 0);
                i.site = j.optString("extractor_key");
                i.live = j.optBoolean("is_live", false);
                org.json.JSONArray en = j.optJSONArray("entries");
                // count is the number of entries offered and total the full number; a single video
                // counts as 1.
                i.count = i.isList && en != null ? en.length() : 1;
                i.total = i.count;
                // A list of 101 entries for an account that is not unlocked becomes count 100 with
                // locked set, while total keeps 101.
                if (i.isList && i.count > FREE_LIMIT && !acctStatus(false).unlocked) {
                    i.locked = true; i.count = FREE_LIMIT;     // Free: nur die ersten 100
                }
                if (i.isList && en != null)
                    for (int k = 0; k < Math.min(i.count, en.length()); k++) {
                        org.json.JSONObject entry = en.optJSONObject(k);
                        i.durations.add(entry == null ? 0 : (long) entry.optDouble("duration", 0));
                    }
                i.thumb = j.optString("thumbnail", "");
                // Falls back to the last item of the thumbnails list, then to the first entry's
                // last thumbnail.
                if (i.thumb.isEmpty()) i.thumb = lastThumb(j);
                if (i.thumb.isEmpty() && en != null && en.length() > 0) i.thumb = lastThumb(en.optJSONObject(0));
                // The reversed comparator sorts heights from tallest down and drops duplicates;
                // formats below 144 or without a height are left out.
                TreeSet<Integer> hs = new TreeSet<>((a, b) -> b - a);
                org.json.JSONArray fs = j.optJSONArray("formats");
                if (fs != null) for (int k = 0; k < fs.length(); k++) {
                    int h = fs.optJSONObject(k).optInt("height", 0);
                    if (h >= 144) hs.add(h);
                }
                i.heights.addAll(hs);
                i.ok = true;
            } catch (Throwable t) {
                i.ok = false;
                i.error = friendly(t.getMessage());
            }
            MAIN.post(() -> cb.done(i));
        }).start();
    }

    static void waitReady() throws InterruptedException {
        // Polls every 100 ms for up to 600 rounds, about 60 s. It fails early with the engine's
        // own error text once start has reported an error.
        for (int k = 0; k < 600 && !ready; k++) {
            if ("error".equals(state)) throw new IllegalStateException(text);
            Thread.sleep(100);
        }
        if (!ready) throw new IllegalStateException("Engine startet nicht.");
    }

    private static String lastThumb(org.json.JSONObject j) {
        if (j == null) return "";
        org.json.JSONArray t = j.optJSONArray("thumbnails");
        // Takes the last item of the list, or an empty string when there is none.
        return t == null || t.length() == 0 ? "" : t.optJSONObject(t.length() - 1).optString("url", "");
    }

    private static String firstNonEmpty(String... vals) {
        // Skips the literal text "null", which optString can return for a JSON null value.
        for (String v : vals) if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
        return "";
    }

    public static final class Info {
        /**
         * ok tells whether the other fields are filled; locked marks a list cut to FREE_LIMIT or
         * refused by the server.
         */
        public boolean ok, isList, live, locked, spotify;
        public String error, title, uploader, thumb, url, site, spType = "";
        public long duration;
        /**
         * count is how many entries are offered, total how many exist.
         */
        public int count, total;
        /**
         * Filled tallest first, without duplicates.
         */
        public List<Integer> heights = new ArrayList<>();
        public List<Track> tracks = new ArrayList<>();
        public List<Long> durations = new ArrayList<>();
    }

    public static final class Track {
        /**
         * 1-based position within the list.
         */
        public int n;
        public String title = "", artist = "", album = "";
        /**
         * On the embed path, artist is these names joined with a comma.
         */
        public List<String> artists = new ArrayList<>();
        public long duration;
    }

    public static String friendly(String msg) {
        if (msg == null) return "Unbekannter Fehler";
        // Uses the last line containing ERROR and strips everything up to "ERROR:". With no such
        // line the whole message is used.
        String err = msg; for (String l : msg.split("\\r?\\n")) if (l.contains("ERROR")) err = l;
        err = err.replaceFirst("^.*ERROR:\\s*", "").trim();
        // Known causes are matched case-insensitively across lines, in this order, and mapped to
        // fixed German messages.
        if (err.matches("(?is).*Sign in to confirm.*")) return "YouTube verlangt gerade eine Anmeldung (Bot-Schutz). Später erneut versuchen oder Engine aktualisieren.";
        if (err.matches("(?is).*Private video.*"))      return "Das Video ist privat.";
        if (err.matches("(?is).*(members-only|Join this channel).*")) return "Nur für Kanalmitglieder.";
        if (err.matches("(?is).*Unsupported URL.*"))   return "Diese Seite wird nicht unterstützt.";
        if (err.matches("(?is).*unavailable.*"))       return "Video nicht verfügbar (gelöscht, gesperrt oder in deinem Land nicht erlaubt).";
        if (err.matches("(?is).*(Unable to resolve host|Network is unreachable|timed out).*")) return "Keine Internetverbindung.";
        // Anything else is returned cut to 300 characters.
        return err.length() > 300 ? err.substring(0, 300) : err;
    }
}
