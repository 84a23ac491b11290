package de.ralnevex.downloader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Small clips made with ffmpeg, pages, feeds and a subtitle file, served on 127.0.0.1. */
final class Served {

    private static String base;

    static synchronized String url(String name) throws Exception {
        if (base == null) {
            File dir = Files.createTempDirectory("clips").toFile();
            clip(dir, "clip.mp4", "320x240");
            clip(dir, "clip480.mp4", "640x480");
            Files.writeString(new File(dir, "sub.vtt").toPath(), "WEBVTT\n\n00:00.000 --> 00:03.000\nHallo\n");
            Files.writeString(new File(dir, "page.html").toPath(), "<html><head><title>Seite</title></head><body>"
                    + "<video><source src=\"clip.mp4\" type=\"video/mp4\" height=\"240\">"
                    + "<source src=\"clip480.mp4\" type=\"video/mp4\" height=\"480\">"
                    + "<track kind=\"subtitles\" src=\"sub.vtt\" srclang=\"de\"></video></body></html>");
            Files.writeString(new File(dir, "leer.html").toPath(), "<html><body>Nichts hier.</body></html>");
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            Files.writeString(new File(dir, "feed.xml").toPath(), feed(3));
            Files.writeString(new File(dir, "big.xml").toPath(), feed(Engine.FREE_LIMIT + 1));
            s.createContext("/", x -> {
                File f = new File(dir, x.getRequestURI().getPath().substring(1));
                if (!f.isFile()) { x.sendResponseHeaders(404, -1); x.close(); return; }
                String n = f.getName();
                x.getResponseHeaders().set("Content-Type", n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".xml")
                        ? "application/rss+xml" : n.endsWith(".vtt") ? "text/vtt" : "text/html");
                x.sendResponseHeaders(200, f.length());
                byte[] b = Files.readAllBytes(f.toPath());
                boolean slow = String.valueOf(x.getRequestURI().getQuery()).contains("slow");
                // "?slow": after 16 KiB, 2 KiB every 300 ms, so that a download can be caught running.
                try (OutputStream o = x.getResponseBody()) {
                    for (int at = 0; at < b.length; at += 2048) {
                        o.write(b, at, Math.min(2048, b.length - at));
                        if (slow && at >= 16384) { o.flush(); Thread.sleep(300); }
                    }
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            });
            s.start();
        }
        return base + name;
    }

    /** An RSS feed of n clips; the first is served slowly, so that a test sees it loading. */
    private static String feed(int n) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title><link>"
                + base + "</link><description>Clips</description>");
        for (int i = 1; i <= n; i++)
            b.append("<item><title>Folge ").append(i).append("</title><guid>f").append(i)
             .append("</guid><enclosure url=\"").append(base).append("clip.mp4?n=").append(i)
             .append(i == 1 ? "&amp;slow" : "").append("\" type=\"video/mp4\" length=\"1\"/></item>");
        return b.append("</channel></rss>").toString();
    }

    private static void clip(File dir, String name, String size) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=4:size=" + size + ":rate=15",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                new File(dir, name).getPath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg " + name);
    }

    /** ffprobe's answer for one entry, e.g. "stream=height" of the video stream. */
    static String probe(File f, String select, String entry) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", select,
                "-show_entries", entry, "-of", "csv=p=0", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }
}
