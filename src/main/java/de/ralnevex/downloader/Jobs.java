/*
 * Holds the process-wide download queue as static state. add puts each new job at the front of ALL
 * with an id from SEQ, next scans from the back for the oldest queued job, and clearFinished drops
 * done, error and cancelled jobs. Every method touching ALL is synchronized on the class, and all
 * returns a copy. After a change, changed posts one refresh to the registered listeners on the
 * main thread, throttled unless immediate.
 */
package de.ralnevex.downloader;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Jobs {

    private Jobs() {}

    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final List<Job> ALL = new ArrayList<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock millis of the last posted refresh, used by changed to throttle.
     */
    private static long lastPost = 0;

    public interface Listener { void onJobs(); }

    public static final class Job {
        public final int id;
        public String kind = "video";
        public String url;
        public String title;
        public String quality = "0";
        public String audio = "mp3";
        public String container = "mp4";
        public String bitrate = "320";
        public double cutStart = -1, cutEnd = -1; // -1 = aus
        public boolean subs;
        public boolean spotify;
        public boolean multi;
        public boolean playlist;
        public boolean limit100;
        public List<Engine.Track> tracks = new ArrayList<>();
        public final List<String> failed = new ArrayList<>();
        /**
         * Volatile so values a worker thread writes are visible to readers on other threads.
         */
        public volatile String state = "queued"; // queued | ... | done | error | cancelled
        public volatile float progress = -1f;
        public volatile String status = "Wartet …";
        public final List<String> uris = new ArrayList<>();
        public final List<String> names = new ArrayList<>();
        public final List<String> mimes = new ArrayList<>();

        Job(int id) { this.id = id; }

        public String procId() { return "rd-" + id; }
        public boolean finished() {
            return "done".equals(state) || "error".equals(state) || "cancelled".equals(state);
        }
    }

    public static synchronized Job add() {
        // Ids start at 1 and rise by one per job.
        Job j = new Job(SEQ.incrementAndGet());
        // Newest first, which is why next walks the list backward.
        ALL.add(0, j);
        changed(true);
        return j;
    }

    public static synchronized List<Job> all() { return new ArrayList<>(ALL); }

    public static synchronized Job next() {
        for (int i = ALL.size() - 1; i >= 0; i--) { // aeltester queued zuerst
            if ("queued".equals(ALL.get(i).state)) return ALL.get(i);
        }
        return null;
    }

    public static synchronized Job byId(int id) {
        for (Job j : ALL) if (j.id == id) return j;
        return null;
    }

    public static synchronized void clearFinished() {
        ALL.removeIf(Job::finished);
        changed(true);
    }

    public static void addListener(Listener l) { LISTENERS.add(l); }
    public static void removeListener(Listener l) { LISTENERS.remove(l); }

    // auf 160 ms gedrosselt, damit der UI-Thread nicht zugemuellt wird
    public static void changed(boolean immediate) {
        long now = System.currentTimeMillis();
        // Example: a non-immediate call 100 ms after the last post is dropped; one at 200 ms posts
        // and resets lastPost.
        if (!immediate && now - lastPost < 160) return;
        lastPost = now;
        MAIN.post(() -> {
            // Iterating a copy lets a listener add or remove listeners inside onJobs.
            for (Listener l : new ArrayList<>(LISTENERS)) l.onJobs();
        });
    }
}
