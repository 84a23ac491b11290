package de.ralnevex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ralnevex.downloader.stubs.Device;
import de.ralnevex.downloader.stubs.MediaStoreStandIn;

/** Downloads from the screen, through DlService into the MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before public void launch() { Device.launch(); }
    @After public void close() { Device.close(); }

    /** Taps "Herunterladen" and returns the new job. */
    static Jobs.Job download() {
        Device.tap("Herunterladen");
        return Jobs.all().get(0);
    }

    static Jobs.Job finish(Jobs.Job j) {
        assertTrue(j.status, Device.until(j::finished, 180_000));
        return j;
    }

    static File file(Jobs.Job j, int k) {
        MediaStoreStandIn.Entry e = MediaStoreStandIn.entry(Uri.parse(j.uris.get(k)));
        assertFalse(e.pending);
        return e.file;
    }

    @Test
    public void videoKeepsQualityCapAndSubtitles() throws Exception {
        LookupTest.lookUp(Served.url("page.html"), "Seite (1)");
        Device.pick("240p");
        Device.tap("Untertitel");
        Jobs.Job j = finish(download());
        assertEquals(j.status, "done", j.state);
        File f = file(j, 0);
        assertTrue(f.getName(), f.getName().endsWith(".mp4"));
        assertEquals("240", Served.probe(f, "v:0", "stream=height"));
        assertFalse(Served.probe(f, "s", "stream=codec_name").isEmpty());
    }

    @Test
    public void audioIsMp3AtTheChosenBitrate() throws Exception {
        LookupTest.lookUp(Served.url("clip.mp4"), "clip · Generic");
        Device.tap("Audio");
        Device.pick("128 kbit/s");
        Jobs.Job j = finish(download());
        assertEquals(j.status, "done", j.state);
        assertEquals("audio/mpeg", j.mimes.get(0));
        File f = file(j, 0);
        assertEquals("Download/RalneVex Downloader", f.getParentFile().getParentFile().getName() + "/" + f.getParentFile().getName());
        assertEquals("", Served.probe(f, "v", "stream=codec_name"));
        assertEquals("128000", Served.probe(f, "a:0", "stream=bit_rate"));
    }

    @Test
    public void cutSavesOnlyTheCut() throws Exception {
        LookupTest.lookUp(Served.url("clip.mp4"), "clip · Generic");
        Device.type("Von", "1");
        Device.type("Bis", "0:03");
        Jobs.Job j = finish(download());
        assertEquals(j.status, "done", j.state);
        assertEquals(1, j.names.size());
        assertTrue(j.names.get(0), j.names.get(0).contains("-Ausschnitt-1-3"));
        double d = Double.parseDouble(Served.probe(file(j, 0), "v:0", "format=duration"));
        assertTrue("Dauer " + d, d > 1.5 && d < 2.6);
    }

    @Test
    public void playlistLoadsEveryEntry() throws Exception {
        LookupTest.lookUp(Served.url("feed.xml"), "Playlist · 3 Einträge");
        Jobs.Job j = download();
        java.util.Set<String> seen = new java.util.HashSet<>();
        assertTrue(Device.until(() -> { seen.add(j.status); return j.finished(); }, 180_000));
        assertTrue(seen.toString(), seen.stream().anyMatch(st -> st.matches("1/3 · \\d+,\\d %.*")));
        assertEquals(j.status, "done", j.state);
        assertEquals("✔ Fertig · 3 Dateien", j.status);
        assertEquals(3, j.names.size());
        assertTrue(j.names.toString(), j.names.get(0).startsWith("001-"));
    }

    @Test
    public void finishedJobNotifiesAndOpensItsFile() throws Exception {
        LookupTest.lookUp(Served.url("clip.mp4"), "clip · Generic");
        Jobs.Job j = finish(download());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(1000 + j.id);
        assertEquals(App.CH_DONE, n.getChannelId());
        assertEquals("Download fertig", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Uri.parse(j.uris.get(0)), tap.getData());
        assertEquals("video/mp4", tap.getType());

        assertTrue(Device.shows("Gespeichert: " + j.names.get(0)));
        Device.tap("Öffnen");
        Intent open = Device.opened.get(Device.opened.size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(j.uris.get(0)), open.getData());
        assertEquals("video/mp4", open.getType());
    }
}
