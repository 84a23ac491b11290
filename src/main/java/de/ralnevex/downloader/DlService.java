/*
 * Runs queued download jobs in a foreground service. One background thread takes jobs in turn from
 * Jobs.next(). For each job it runs yt-dlp through the YoutubeDL library into a per-job cache
 * folder, can cut or tag the result with the bundled ffmpeg, and only then copies finished files
 * into a folder under the public Downloads directory. Spotify jobs take their own path: each track
 * is searched on YouTube, extracted as audio and tagged before it is published. State, status and
 * progress are written straight onto the shared Job objects and announced through Jobs.changed and
 * a throttled notification. The static fields current and cutting let cancel(), called from other
 * threads, reach the running job and its ffmpeg process.
 */
package de.ralnevex.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

/**
 * A started-only service: onBind returns null, so work begins only through kick() and
 * onStartCommand.
 */
public class DlService extends Service {
    /**
     * The single worker thread. It is read and replaced only under the lock on this, in
     * onStartCommand and in loop's finally block, so two loops never run at once.
     */
    private Thread worker;
    /** The id of the last start command, guarded by this. */
    private int lastStart;
    /**
     * The job the worker is processing, or null after the loop ends. It is static and volatile so
     * that cancel() and onTimeout, running on other threads, see the latest value.
     */
    private static volatile Jobs.Job current;
    /** The cut's ffmpeg process, the last one started; cancel() stops it. */
    private static volatile Process cutting;
    /**
     * Partial wake lock, held by loop for the whole queue so that downloads keep running while the
     * screen is off.
     */
    private PowerManager.WakeLock wake;
    private static final int NID = 1;
    public static final String FOLDER = "RalneVex Downloader";

    /**
     * On API 26 and up this uses startForegroundService, which obliges the service to call
     * startForeground soon; onStartCommand does so on every start. loop's finally block also calls
     * this to restart itself.
     */
    public static void kick(Context c) {
        Intent i = new Intent(c, DlService.class);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    /**
     * Only a queued job or the job the worker is running can be cancelled; any other job is left
     * as it is. The running job is marked "cancelled" before its process (yt-dlp or the cut's
     * ffmpeg) is destroyed, so the worker sees that state when execute() throws and does not
     * report an error.
     */
    public static void cancel(Jobs.Job j) {
        // A queued job has no process yet, so changing its state and status is all that is needed.
        if ("queued".equals(j.state)) { j.state = "cancelled"; j.status = "Abgebrochen"; Jobs.changed(true); return; }
        if (j == current) {
            j.state = "cancelled";
            // Any failure to destroy the yt-dlp process is ignored, so the cut's ffmpeg below is
            // still stopped.
            try { YoutubeDL.getInstance().destroyProcessById(j.procId()); } catch (Throwable ignored) {}
            // Read once into a local because the worker can replace the volatile field between the
            // null check and destroy().
            Process p = cutting;
            if (p != null) p.destroy();
        }
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        // Called on every start, before checking the worker, because each startForegroundService
        // call needs its own startForeground. With p set to -1 the bar is indeterminate.
        Notification n = notif("Download wird vorbereitet …", -1, null);
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NID, n);
        // At most one worker. A further kick while it is alive only refreshes the notification;
        // the running loop picks up new jobs through Jobs.next(), or its finally block does.
        synchronized (this) {
            // Written under the same lock that loop's finally block holds when it reads the value.
            lastStart = id;
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this::loop, "dl-worker");
                worker.start();
            }
        }
        // Not sticky: the system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called by the system when the foreground service has used up its allowed time. The running
     * job is cancelled the same way a user cancel works, then the service stops.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        // Laufenden Job abbrechen und Dienst beenden.
        Jobs.Job j = current;
        if (j != null) cancel(j);
        stopSelf();
    }

    private void loop() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rddl:dl");
        // The 6-hour timeout (21,600,000 ms) lets the system release the lock even if the finally
        // block never runs.
        wake.acquire(6 * 60 * 60 * 1000L);
        try {
            // If waitReady throws, the catch below marks every unfinished job as an error instead
            // of leaving it waiting.
            Engine.waitReady();
            // Jobs run strictly one after another. When run() returns normally, it has set the job
            // to done, error or cancelled.
            Jobs.Job j;
            while ((j = Jobs.next()) != null) run(j);
        } catch (Throwable t) {
            // Engine nicht bereit u.ä.: alle offenen Jobs auf Fehler setzen.
            for (Jobs.Job p : Jobs.all()) if (!p.finished()) { p.state = "error"; p.status = Engine.friendly(t.getMessage()); }
            // A single change notification after all the jobs have been marked.
            Jobs.changed(true);
        } finally {
            // Cleared so that cancel() on a finished job no longer touches any process.
            current = null;
            if (wake.isHeld()) wake.release();
            // A start command that came after the loop's last Jobs.next() found this worker alive
            // and started none: its job is taken up here. stopSelf(lastStart) leaves the service
            // running for a start command not yet seen.
            synchronized (this) {
                worker = null;
                // If Jobs.next() still reports a job, a fresh start is sent. Because worker is
                // already null, onStartCommand then creates a new loop.
                if (Jobs.next() != null) kick(this);
                else { stopForeground(true); stopSelf(lastStart); }
            }
        }
    }

    /**
     * Example: "a/b: c. " has its forbidden characters turned into spaces, runs of spaces
     * collapsed and the trailing dot and space removed, giving "a b c". A null or all-forbidden
     * title gives "Titel".
     */
    private static String safeName(String t) {
        String s = (t == null ? "" : t)
                .replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]+", " ")
                .replaceAll("\\s+", " ").trim().replaceAll("[. ]+$", "");
        // Names are capped at 120 characters and trimmed again after the cut.
        if (s.length() > 120) s = s.substring(0, 120).trim();
        return s.isEmpty() ? "Titel" : s;
    }

    /** Ein Spotify-Job (Titel/Album/Playlist): je Titel auf YouTube suchen,
     *  als Audio laden, Tags schreiben und veröffentlichen (Einzeltitel direkt,
     *  Album/Playlist in einen Unterordner). Das Temp-Verzeichnis wird ZUERST
     *  gelöscht (frisch). */
    private void runSpotify(Jobs.Job j) {
        // Set before the search starts, so cancel() can already stop the YouTube lookup.
        current = j;
        j.state = "running"; j.status = "Startet …"; j.progress = 0;
        Jobs.changed(true);

        File tmp = new File(getCacheDir(), "dl/" + j.id);
        // The folder is wiped first so that no old "t<i>." file from an earlier run of the same id
        // is picked up by the prefix search below.
        deleteTree(tmp); tmp.mkdirs();
        int total = j.tracks.size();
        // Only album and playlist jobs get a subfolder, named from the job title. Single tracks go
        // straight into FOLDER.
        String folder = j.multi ? safeName(j.title) : null;
        int saved = 0;
        String format = j.audio;

        long t0 = System.currentTimeMillis(); // ETA-Basis für Spotify-Jobs
        for (int i = 0; i < total; i++) {
            if ("cancelled".equals(j.state)) break;
            Engine.Track t = j.tracks.get(i);
            String query = t.artist + " - " + t.title;
            // base is the share of tracks already handled. Example: with 4 tracks and i = 1, base
            // is 25.
            float base = i * 100f / total;
            // Example prefix: "2/4 · ⏱ noch ca. 36 Sek. · ". Single-track jobs get no time part.
            String pre = (i + 1) + "/" + total + etaSpotify(t0, base / 100f, total) + " · ";
            j.state = "running"; j.progress = base;
            j.status = pre + "Suche „" + query + "“";
            Jobs.changed(true); updateNotif(j);

            String url;
            // The search uses the job's procId, so cancel() can stop it too. A null url means no
            // match: the track is recorded as failed and skipped.
            try { url = Engine.findOnYouTube(t, j.procId()); }
            catch (YoutubeDL.CanceledException ce) { j.state = "cancelled"; break; }
            if ("cancelled".equals(j.state)) break;
            if (url == null) { j.failed.add(query + " – nicht gefunden"); continue; }

            YoutubeDLRequest r = new YoutubeDLRequest(url);
            r.addOption("--no-warnings");
            r.addOption("--newline"); r.addOption("--progress");
            r.addOption("--no-mtime");
            r.addOption("--no-playlist");
            r.addOption("-P", tmp.getAbsolutePath());
            // Each track is saved as "t<i>.<ext>", so its file can be found by prefix whatever
            // extension extraction produced.
            r.addOption("-o", "t" + i + ".%(ext)s");
            r.addOption("--embed-metadata");
            // Uses the best audio-only format, or the best combined format if no audio-only one is
            // offered.
            r.addOption("-f", "ba/b");
            r.addOption("-x");
            r.addOption("--audio-format", format);
            // A fixed bitrate is used only for mp3 with one of the four listed values, so "192"
            // becomes "192K". Everything else uses quality 0, which is yt-dlp's best variable
            // quality.
            r.addOption("--audio-quality", ("mp3".equals(format) && j.bitrate != null && j.bitrate.matches("320|256|192|128"))
                    ? j.bitrate + "K" : "0");
            if ("mp3".equals(format) || "m4a".equals(format)) {
                r.addOption("--embed-thumbnail");
                r.addOption("--convert-thumbnails", "jpg");
            }
            Throwable lastErr = null;
            for (int attempt = 0; attempt < 2; attempt++) { // 1× Wiederholung bei Fehler
                try {
                    YoutubeDL.getInstance().execute(r, j.procId(), (p, eta, line) -> {
                        if (p != null && p >= 0) {
                            // Example: with 4 tracks, i = 1 and p = 60, progress is 25 + 60/4 =
                            // 40. Capping p at 97 keeps a track below its full share until it has
                            // been saved.
                            j.progress = base + Math.min(p, 97) / total;
                            j.status = pre + query + String.format(Locale.GERMANY, " · %.0f %%", p);
                            Jobs.changed(false); updateNotif(j);
                        }
                        return Unit.INSTANCE;
                    });
                    lastErr = null; break;
                } catch (YoutubeDL.CanceledException ce) {
                    j.state = "cancelled"; lastErr = null; break;
                } catch (Throwable th) {
                    lastErr = th;
                    // A failure caused by cancel() ends the retries at once instead of starting
                    // the second attempt.
                    if ("cancelled".equals(j.state)) break;
                }
            }
            if ("cancelled".equals(j.state)) break;
            // FERTIGE Datei suchen (keine .part/.ytdl/Cover-Reste) — unabhängig
            // vom Exit-Code.
            File got = null;
            File[] tf = tmp.listFiles();
            if (tf != null) for (File f : tf) { String n = f.getName();
                // Thumbnails, partial files and yt-dlp temporary files are skipped. If several
                // files match, the last one listed wins.
                if (n.startsWith("t" + i + ".") && !n.matches("(?i).*\\.(jpg|jpeg|webp|png|part|ytdl|temp)$")) got = f; }
            if (got == null) {
                j.failed.add(query + " – " + Engine.friendly(lastErr == null ? "Keine Datei erhalten" : lastErr.getMessage()));
                continue;
            }
            j.status = pre + "Speichern …"; Jobs.changed(true);
            // ext keeps the dot, for example ".m4a". A dot is always present because the name
            // starts with "t<i>.".
            String ext = got.getName().substring(got.getName().lastIndexOf('.'));
            String named = safeName(query);
            // Track numbers are zero-padded to three digits when the job has 100 or more tracks
            // and to two otherwise. Example: t.n = 3 of 12 gives "03 - ".
            String num = j.multi ? (String.format(Locale.ROOT, total >= 100 ? "%03d" : "%02d", t.n) + " - ") : "";
            // tag returns the tagged file. If tagging fails, it returns the original renamed to
            // the target name, or the original unchanged if the rename also fails.
            File tagged = tag(got, new File(tmp, num + named + ext), t, total);
            try {
                publish(j, tagged, folder); saved++;
            } catch (Throwable e) {
                j.failed.add(query + " – Speichern fehlgeschlagen: " + e.getMessage());
            }
            tagged.delete();
            // Emptying the folder after every track keeps leftovers out of the next track's prefix
            // search.
            for (File f : tmp.listFiles() != null ? tmp.listFiles() : new File[0]) deleteTree(f);
        }
        deleteTree(tmp); // frisch + nichts im Cache liegenlassen

        // Tracks published before the cancel stay in the Downloads folder.
        if ("cancelled".equals(j.state)) { j.status = "Abgebrochen"; Jobs.changed(true); return; }
        // One saved track is enough for "done"; the count of failed tracks is appended to the
        // status.
        if (saved > 0) {
            j.state = "done"; j.progress = 100;
            j.status = "✔ Fertig" + (j.multi ? " · " + saved + " von " + total + " Titeln" : "")
                    + (j.failed.isEmpty() ? "" : " · " + j.failed.size() + " nicht gefunden");
            doneNotif(j, saved);
        } else {
            j.state = "error";
            j.status = "✖ " + (j.failed.isEmpty() ? "Kein Titel geladen" : "Kein Titel geladen: " + j.failed.get(0));
        }
        Jobs.changed(true);
    }

    /**
     * Schreibt die Titel-Tags per ffmpeg in die Zieldatei (Cover quadratisch,
     * MP3 als ID3v2.3). Gelingt das nicht, wird die Quelle dorthin umbenannt.
     */
    private File tag(File src, File out, Engine.Track t, int total) {
        // The lowercased extension decides whether the cover is handled and which ID3 version is
        // written.
        String ext = out.getName().substring(out.getName().lastIndexOf('.')).toLowerCase(Locale.ROOT);
        List<String> a = new ArrayList<>();
        a.add(new File(getApplicationInfo().nativeLibraryDir, "libffmpeg.so").getAbsolutePath());
        // "0:v?" makes the cover stream optional, so files without artwork do not fail. The audio
        // is copied without re-encoding.
        Collections.addAll(a, "-y", "-hide_banner", "-loglevel", "error",
                "-i", src.getAbsolutePath(),
                "-map", "0:a", "-map", "0:v?", "-map_metadata", "0", "-c:a", "copy");
        // The crop size is min(iw,ih); for example, a 1280x720 thumbnail becomes 720x720.
        if (ext.equals(".mp3") || ext.equals(".m4a")) {
            // Cover quadratisch zuschneiden (zentriert).
            Collections.addAll(a, "-c:v", "mjpeg", "-q:v", "2",
                    "-vf", "crop=w='min(iw,ih)':h='min(iw,ih)'", "-disposition:v", "attached_pic");
        }
        // Titel-Tags setzen; Kommentar, Beschreibung und purl leeren.
        Collections.addAll(a, "-metadata", "title=" + t.title, "-metadata", "artist=" + t.artist,
                "-metadata", "album_artist=" + (t.artists.isEmpty() ? t.artist : t.artists.get(0)),
                "-metadata", "comment=", "-metadata", "description=", "-metadata", "synopsis=",
                "-metadata", "purl=");
        // Album and track number are set only when the album is known, for example "track=3/12".
        if (!t.album.isEmpty())
            Collections.addAll(a, "-metadata", "album=" + t.album, "-metadata", "track=" + t.n + "/" + total);
        if (ext.equals(".mp3")) {
            Collections.addAll(a, "-id3v2_version", "3");
        }
        a.add(out.getAbsolutePath());
        try {
            ProcessBuilder pb = new ProcessBuilder(a).redirectErrorStream(true);
            // LD_LIBRARY_PATH points at the ffmpeg and python lib folders under
            // "youtubedl-android/packages" in the no-backup directory, so the ffmpeg binary from
            // nativeLibraryDir can load its shared libraries.
            File libs = new File(new File(getNoBackupFilesDir(), "youtubedl-android"), "packages");
            pb.environment().put("LD_LIBRARY_PATH",
                    new File(libs, "ffmpeg/usr/lib") + ":" + new File(libs, "python/usr/lib"));
            Process p = pb.start();
            // The merged output is read to the end so that ffmpeg cannot stall on a full pipe
            // before waitFor.
            try (InputStream in = p.getInputStream()) { byte[] b = new byte[4096]; while (in.read(b) > 0) {} }
            // Success needs exit code 0 and a non-empty output file; only then is the source
            // deleted.
            if (p.waitFor() == 0 && out.isFile() && out.length() > 0) { src.delete(); return out; }
        } catch (Throwable ignored) {}
        // Any partial output is removed before the original is renamed into its place.
        out.delete();
        // Tagging nicht möglich → Original übernehmen (umbenannt).
        return src.renameTo(out) ? out : src;
    }

    private void run(Jobs.Job j) {
        // Spotify jobs take their own path; the rest of this method handles URL jobs.
        if (j.spotify) { runSpotify(j); return; }
        current = j;
        // A progress of -1 shows an indeterminate notification bar until the first percentage
        // arrives.
        j.state = "running"; j.status = "Startet …"; j.progress = -1;
        Jobs.changed(true);

        // YouTube-Download landet FRISCH in einem privaten Temp-Ordner und
        // wird erst nach vollständigem Laden in den öffentlichen Speicher
        // kopiert — kein halber Download jemals im Download-Ordner.
        File tmp = new File(getCacheDir(), "dl/" + j.id);
        deleteTree(tmp); tmp.mkdirs();

        YoutubeDLRequest r = new YoutubeDLRequest(j.url);
        r.addOption("--no-warnings");
        r.addOption("--newline");
        r.addOption("--progress");
        r.addOption("--no-mtime");
        // Dateinamen kürzen und auf sichere Zeichen beschränken.
        r.addOption("--trim-filenames", 120);
        r.addOption("--restrict-filenames");
        r.addOption("-P", tmp.getAbsolutePath());
        // After the final move, each finished file's path is printed with an "RDF|" prefix and
        // later parsed from resp.getOut().
        r.addOption("--print", "after_move:RDF|%(filepath)s"); // echte Datei melden
        // --print implies --quiet, which would hide the "Downloading item" and post-processing
        // lines that the progress callback reads.
        r.addOption("--no-quiet");
        r.addOption("--embed-metadata");

        // Zeitbereich nur für Einzelvideos; geschnitten wird nach dem Laden
        // per ffmpeg.
        boolean cut = false;
        // Cutting applies only to single videos and only when a start or end time is positive.
        if (!j.playlist && (j.cutStart > 0 || j.cutEnd > 0)) {
            cut = true;
        }
        // Template ohne "/" — alles landet direkt im Temp-Ordner.
        r.addOption("-o", j.playlist
                ? "%(playlist_index)03d-%(title).100B.%(ext)s"
                : "%(title).120B-%(id)s.%(ext)s");
        r.addOption(j.playlist ? "--yes-playlist" : "--no-playlist");
        // Limits the playlist to its first 100 entries. The same flag caps the item total in the
        // progress math below.
        if (j.playlist && j.limit100) r.addOption("--playlist-items", "1:100");

        // Gesamtfortschritt über alle Einträge (der gemeldete Fortschritt gilt
        // nur für EINE Datei, nicht die Playlist).
        int[] items = {0, 0};
        long t0 = System.currentTimeMillis(); // Beginn, fuer die Restzeit-Anzeige

        if ("audio".equals(j.kind)) {
            String format = j.audio;
            r.addOption("-f", "ba/b");
            r.addOption("-x");
            r.addOption("--audio-format", format);
            r.addOption("--audio-quality", ("mp3".equals(format) && j.bitrate != null && j.bitrate.matches("320|256|192|128"))
                    ? j.bitrate + "K" : "0");
            if ("mp3".equals(format) || "m4a".equals(format)) {
                r.addOption("--embed-thumbnail");
                r.addOption("--convert-thumbnails", "jpg");
            }
        } else {
            int max = 0;
            // A quality that is not a number leaves max at 0, so no height cap is added. Example:
            // "720" gives "[height<=720]".
            try { max = Integer.parseInt(j.quality); } catch (NumberFormatException ignored) {}
            String cap = max > 0 ? "[height<=" + max + "]" : "";
            if ("webm".equals(j.container)) {
                // The chain tries webm video with webm audio first, then any best video with best
                // audio, then the best combined format.
                r.addOption("-f", "bv*" + cap + "[ext=webm]+ba[ext=webm]/bv*" + cap + "+ba/b");
                r.addOption("--merge-output-format", "webm");
            } else if ("mkv".equals(j.container)) {
                // The chain tries capped video with audio, then a capped combined format, then the
                // uncapped pair or the best combined format.
                r.addOption("-f", "bv*" + cap + "+ba/b" + cap + "/bv*+ba/b");
                r.addOption("--merge-output-format", "mkv");
            } else {
                // mp4: bevorzugt H.264; übrige Codecs nur, wenn H.264 gar
                // nicht angeboten wird.
                r.addOption("-f", "bv*" + cap + "+ba/b" + cap + "/bv*+ba/b");
                // The sort order prefers H.264, then resolution, then m4a audio.
                r.addOption("-S", "vcodec:h264,res,acodec:m4a");
                r.addOption("--merge-output-format", "mp4");
                // The result is always remuxed into an mp4 container.
                r.addOption("--remux-video", "mp4");
            }
            if (j.subs) {
                r.addOption("--write-subs");
                // German and English subtitle tracks of any variant are downloaded and embedded.
                r.addOption("--sub-langs", "de.*,en.*");
                r.addOption("--embed-subs");
            }
        }

        String out = "";
        String err = null;
        try {
            YoutubeDLResponse resp = YoutubeDL.getInstance().execute(r, j.procId(), (p, eta, line) -> {
                if (line != null) {
                    Matcher mi = ITEM.matcher(line);
                    if (mi.find()) { items[0] = Integer.parseInt(mi.group(1)); items[1] = Integer.parseInt(mi.group(2)); }
                    // Lines from the merger, audio extraction or remux stage switch the job to
                    // "post" so the notification shows processing instead of a stale percentage.
                    if (line.startsWith("[Merger]") || line.startsWith("[ExtractAudio]") || line.startsWith("[VideoRemuxer]")) {
                        j.state = "post"; j.status = "Wird verarbeitet …";
                    }
                }
                // Lines without a percentage, and lines during post-processing, only refresh the
                // current state. A later "[download]" line, such as the next playlist item,
                // switches the job back to running.
                if (p == null || p < 0 || "post".equals(j.state)) {
                    if ("post".equals(j.state) && line != null && line.startsWith("[download]")) j.state = "running";
                    Jobs.changed(false); updateNotif(j); return Unit.INSTANCE;
                }
                long e = eta == null ? -1 : eta;
                // With limit100, a playlist reporting 250 items is counted as 100.
                int n = items[1] > 0 && j.limit100 ? Math.min(items[1], 100) : items[1];
                // Example: item 3 of 10 at p = 50 gives (2 + 0.5) / 10 = 25 %. After 60 s, the
                // remaining time is 60 × 0.75 / 0.25 = 180 s, shown as "3 Min.". This replaces
                // yt-dlp's per-file eta only after 12 s and more than 0.5 % done.
                if (n > 1 && items[0] > 0) {
                    // Gesamtfortschritt über alle Einträge inkl. Rest-Zeit.
                    float total = (items[0] - 1 + p / 100f) / n;
                    j.progress = 100f * total;
                    double passed = (System.currentTimeMillis() - t0) / 1000.0;
                    if (total > 0.005 && passed > 12) e = (long) (passed * (1 - total) / total);
                } else {
                    // A single file shows yt-dlp's own percentage and eta.
                    j.progress = p;
                }
                j.status = (n > 0 ? items[0] + "/" + n + " · " : "")
                        + String.format(Locale.GERMANY, "%.1f %%", p)
                        + (e > 0 ? " · ⏱ noch ca. " + fmtEta(e) : "");
                Jobs.changed(false); updateNotif(j);
                return Unit.INSTANCE;
            });
            out = resp.getOut();
        } catch (YoutubeDL.CanceledException ce) {
            j.state = "cancelled";
        } catch (Throwable t) {
            // After an error some files may still exist. Printed paths are still used, but the
            // folder fallback below is skipped.
            err = t.getMessage();
        }

        if ("cancelled".equals(j.state)) { j.status = "Abgebrochen"; deleteTree(tmp); Jobs.changed(true); return; }

        // Vollständig geladene Dateien aus dem Temp-Ordner — nie *.part.*
        List<File> done = new ArrayList<>();
        // Only "RDF|" lines whose path is an existing file are taken.
        if (out != null) for (String line : out.split("\\r?\\n"))
            if (line.startsWith("RDF|")) { File f = new File(line.substring(4).trim()); if (f.isFile()) done.add(f); }
        // Liefert --print keine Pfade, nehmen wir ALLE fertigen Dateien im
        // frischen Temp-Ordner — der enthaelt nur diesen Job.
        if (done.isEmpty()) {
            File[] fs = tmp.listFiles();
            // Used only when yt-dlp reported no error. Files ending in ".part" are excluded.
            if (err == null && fs != null) for (File f : fs)
                if (f.isFile() && !f.getName().endsWith(".part")) done.add(f);
        }
        // Ausschnitt aus dem frisch Geladenen schneiden (vor dem Veroeffentlichen,
        // damit die ungeschnittene Vollversion nie veröffentlicht wird).
        if (cut && !done.isEmpty()) {
            j.state = "post"; j.status = "Schneide Ausschnitt …"; Jobs.changed(true);
            List<File> cutDone = new ArrayList<>();
            for (File f : done) {
                // On success trim deletes the source. A failed cut drops that file and records
                // err.
                try { cutDone.add(trim(f, j.cutStart, j.cutEnd)); }
                catch (Throwable te) { err = "Schneiden fehlgeschlagen: " + te.getMessage(); }
            }
            done = cutDone;
        }

        // Erst jetzt (vollständig!) in den „RalneVex Downloader"-Ordner im Download-Ordner.
        // A cancel during the cut ends the job here; one while saving stops before the next file,
        // and files already saved stay.
        if ("cancelled".equals(j.state)) { j.status = "Abgebrochen"; deleteTree(tmp); Jobs.changed(true); return; }
        // The state is set to post so the notification shows saving rather than download progress.
        j.state = "post"; j.status = "Speichern …"; Jobs.changed(true);
        int saved = 0;
        for (File f : done) {
            // A cancel while saving stops before the next file.
            if ("cancelled".equals(j.state)) break;
            try { publish(j, f, null); saved++; }
            catch (Throwable e) { err = "Speichern fehlgeschlagen: " + e.getMessage(); }
        }
        // The temp folder is removed whether or not saving worked.
        deleteTree(tmp);
        if ("cancelled".equals(j.state)) { j.status = "Abgebrochen"; Jobs.changed(true); return; }
        if (saved > 0) {
            j.state = "done"; j.progress = 100;
            // "einige übersprungen" is shown whenever err was set, even though at least one file
            // was saved.
            j.status = "✔ Fertig" + (saved > 1 ? " · " + saved + " Dateien" : "") + (err != null ? " (einige übersprungen)" : "");
            doneNotif(j, saved);
        } else {
            j.state = "error";
            j.status = "✖ " + Engine.friendly(err == null ? "Keine Datei erhalten" : err);
        }
        Jobs.changed(true);
    }

    /** Fertige Datei publizieren: Legacy/API<29 direkt ins Dateisystem
     *  (sichtbar!), sonst via MediaStore. Ohne Ordner → direkt in den
     *  „RalneVex Downloader"-Ordner; sonst in Unterordner. */
    private void publish(Jobs.Job j, File f, String sub) throws Exception {
        String name = f.getName();
        // Example: sub "Album" gives "RalneVex Downloader/Album" below Downloads.
        String rel = FOLDER + (sub == null || sub.isEmpty() ? "" : "/" + sub);
        // Example: "Clip.MP4" gives "mp4". A name without a dot gives an empty extension, and the
        // type falls back to octet-stream if the map knows none.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) mime = "application/octet-stream";

        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + rel);
            // The entry stays pending while it is being copied, so other apps do not see a
            // half-written file. IS_PENDING is cleared afterwards.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            // The exception reaches the caller, which records the file as failed.
            if (u == null) throw new IllegalStateException("MediaStore");
            try (InputStream in = new FileInputStream(f); OutputStream o = cr.openOutputStream(u)) { copy(in, o); }
            v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(u, v, null, null);
            // The content uri is kept for doneNotif's "open file" action.
            j.uris.add(u.toString());
        } else {
            File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), rel);
            d.mkdirs();
            File out = new File(d, name);
            int i = 1;
            // Example: if "song.mp3" exists, "song (1).mp3" is tried, then "song (2).mp3". Each
            // try is built from the original name, so suffixes do not pile up.
            while (out.exists()) { // nie überschreiben
                out = new File(d, name.replaceFirst("(\\.[^.]+)?$", " (" + i + ")$1")); i++;
            }
            try (InputStream in = new FileInputStream(f); OutputStream o = new FileOutputStream(out)) { copy(in, o); }
            // The scan makes the copied file visible to media apps on these older versions.
            MediaScannerConnection.scanFile(this, new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
            j.uris.add(Uri.fromFile(out).toString());
        }
        // uris, names and mimes grow together in the same order; doneNotif reads index 0 of uris
        // and mimes together.
        j.names.add(name); j.mimes.add(mime);
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // A 256 KiB buffer. Copying stops at end of stream.
        byte[] b = new byte[256 * 1024];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }

    private static void deleteTree(File f) {
        // listFiles returns null for plain files and missing paths, which ends the recursion.
        // Deleting a missing path just returns false, so both callers can run this before mkdirs.
        File[] cs = f.listFiles();
        if (cs != null) for (File c : cs) deleteTree(c);
        f.delete();
    }

    /**
     * Matches yt-dlp's playlist counter lines. Group 1 is the current item and group 2 is the
     * total.
     */
    private static final Pattern ITEM = Pattern.compile("Downloading item (\\d+) of (\\d+)");

    private static String fmtSec(double s) {
        // Locale.ROOT gives "." as the decimal separator for ffmpeg; for example, 12.5 becomes
        // "12.50".
        return String.format(Locale.ROOT, "%.2f", s);
    }

    /** Schneidet src zwischen start/end (0 = offen). Bei mp4/mkv/webm mit
     *  Neukodierung, sonst oder bei deren Fehlschlag verlustfrei per Copy.
     *  Löscht die Quelle. */
    private File trim(File src, double start, double end) throws Exception {
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Example: start 12.7 and end 0 give "-Ausschnitt-12-Ende".
        String tag = "-Ausschnitt-" + (int) Math.max(0, start) + "-" + (end > 0 ? (int) end : "Ende");
        File out = new File(src.getParentFile(), stem + tag + ext);
        String le = ext.toLowerCase(Locale.ROOT);
        // Re-encoding lets the cut begin exactly at the requested time instead of at a keyframe,
        // as a stream copy would.
        if (le.equals(".mp4") || le.equals(".mkv") || le.equals(".webm")) {
            // webm → libvpx-vp9, alles Übrige → libx264 (CRF 20)
            String[] enc = le.equals(".webm")
                    ? new String[]{"-c:v", "libvpx-vp9", "-deadline", "realtime", "-cpu-used", "8", "-row-mt", "1", "-b:v", "0", "-crf", "33", "-c:a", "libopus", "-b:a", "160k"}
                    : new String[]{"-c:v", "libx264", "-preset", "veryfast", "-crf", "20", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "192k"};
            // If the re-encode fails, the copy below overwrites the same out file, thanks to -y.
            try { return runTrim(src, out, start, end, enc); }
            catch (Throwable e) { /* Neukodieren schlug fehl → verlustfreier Copy */ }
        }
        // All other file types are cut by copying every stream.
        return runTrim(src, out, start, end, new String[]{"-map", "0", "-c", "copy"});
    }

    private File runTrim(File src, File out, double start, double end, String[] enc) throws Exception {
        List<String> a = new ArrayList<>();
        a.add(new File(getApplicationInfo().nativeLibraryDir, "libffmpeg.so").getAbsolutePath());
        a.add("-y"); a.add("-hide_banner"); a.add("-loglevel"); a.add("error");
        // Both -ss and -to come before -i, so they apply to the input.
        if (start > 0) { a.add("-ss"); a.add(fmtSec(start)); } // Input-Seek
        if (end > 0) { a.add("-to"); a.add(fmtSec(end)); }
        a.add("-i"); a.add(src.getAbsolutePath());
        Collections.addAll(a, enc);
        a.add(out.getAbsolutePath());
        ProcessBuilder pb = new ProcessBuilder(a).redirectErrorStream(true);
        File libs = new File(new File(getNoBackupFilesDir(), "youtubedl-android"), "packages");
        pb.environment().put("LD_LIBRARY_PATH", new File(libs, "ffmpeg/usr/lib") + ":" + new File(libs, "python/usr/lib"));
        // Published through the static field so that cancel() can destroy this process.
        Process pr = cutting = pb.start();
        StringBuilder log = new StringBuilder();
        try (InputStream in = pr.getInputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) if (log.length() < 4000) log.append(new String(b, 0, n, "UTF-8"));
        }
        int code = pr.waitFor();
        if (code != 0 || !out.isFile() || out.length() == 0) {
            throw new IllegalStateException("ffmpeg " + code + ": " + log.toString().trim());
        }
        // The source is deleted only on success, so trim's copy fallback can still read it after a
        // failed re-encode.
        src.delete();
        return out;
    }

    /** Restzeit schön lesbar: "4 Min.", "1 Std. 12 Min.", "38 Sek.". */
    private static String fmtEta(long sec) {
        // Example: 4320 s gives "1 Std. 12 Min.".
        // Minutes are rounded first, so 7170 s gives "2 Std. 0 Min.".
        long min = Math.round(sec / 60.0);
        // Examples: 38 s gives "38 Sek."; 90 s rounds to 2 minutes and gives "2 Min.".
        if (sec >= 3600) return String.format(Locale.GERMANY, "%d Std. %d Min.", min / 60, min % 60);
        if (sec >= 60) return min + " Min.";
        return sec + " Sek.";
    }

    /** Restzeit fuer den Spotify-Weg: aus der bisher vergangenen Zeit, anfangs
     *  geschaetzt aus der gemessenen Netzgeschwindigkeit. */
    private static String etaSpotify(long t0, float total, int tracks) {
        long e;
        double passed = (System.currentTimeMillis() - t0) / 1000.0;
        // Uses the same elapsed-time formula as run(), based on the share of tracks done.
        if (total > 0.005 && passed > 12) e = (long) (passed * (1 - total) / total);
        else e = (long) (tracks * (1 - total) * (6_000_000 / (Engine.netSpeed > 0 ? Engine.netSpeed : 2_500_000) + 10));
        // A single track gets no estimate. At least 1 s is shown.
        return tracks > 1 ? " · ⏱ noch ca. " + fmtEta(Math.max(1, e)) : "";
    }

    /**
     * Time of the last progress notification, used only by updateNotif.
     */
    private long lastNotif = 0;

    private void updateNotif(Jobs.Job j) {
        long n = System.currentTimeMillis();
        // Updates closer than 700 ms apart are dropped, which keeps the per-line progress
        // callbacks from flooding the notification manager.
        if (n - lastNotif < 700) return; // begrenzen
        lastNotif = n;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NID,
                notif(j.title, j.progress, j.status));
    }

    /** Die Benachrichtigung führt immer zurück in die App. */
    private PendingIntent openApp() {
        // SINGLE_TOP reuses an activity that is already on top instead of stacking a new one.
        Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notif(String title, float p, String status) {
        // Channels exist only from API 26. Older versions use the constructor without a channel.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, App.CH_PROGRESS)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title == null ? "Download" : title)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(openApp());
        if (status != null) b.setContentText(status);
        // A negative p, such as the -1 set when a job starts, shows an indeterminate bar.
        if (p >= 0) b.setProgress(100, (int) p, false); else b.setProgress(0, 0, true);
        return b.build();
    }

    private void doneNotif(Jobs.Job j, int saved) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, App.CH_DONE)
                : new Notification.Builder(this);
        PendingIntent tap = openApp(); // Standard: App öffnen
        // Only a single saved file on API 29 and up opens directly in a viewer, using the
        // MediaStore content uri that publish stored.
        if (saved == 1 && !j.uris.isEmpty() && Build.VERSION.SDK_INT >= 29) {
            Intent v = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(j.uris.get(0)), j.mimes.get(0))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code 100 + id differs per job, so FLAG_UPDATE_CURRENT does not overwrite
            // another job's pending intent.
            tap = PendingIntent.getActivity(this, 100 + j.id, v,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Download fertig")
                .setContentText((j.title == null ? "Datei" : j.title)
                        + (saved > 1 ? " (" + saved + " Dateien)" : "") + " · Download/" + FOLDER)
                .setAutoCancel(true).setContentIntent(tap);
        // The id 1000 + job id keeps finished notices apart from the progress notification NID and
        // from each other.
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1000 + j.id, b.build());
        } catch (SecurityException ignored) {} // POST_NOTIFICATIONS nicht erteilt
    }

    /**
     * Binding is not supported.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
