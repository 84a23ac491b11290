package de.ralnevex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ralnevex.downloader.stubs.Device;

/** Progress, cancelling, clearing the list, the service's time-out. */
@RunWith(RobolectricTestRunner.class)
public class CancelTest {

    @Before public void launch() { Device.launch(); }
    @After public void close() { Device.close(); }

    /** Starts a download of a clip that is served slowly and waits until it runs. */
    static Jobs.Job running() throws Exception {
        LookupTest.lookUp(Served.url("clip.mp4?slow"), "clip · Generic");
        Jobs.Job j = DownloadTest.download();
        assertTrue(Device.until(() -> "running".equals(j.state) && j.progress >= 0, 60_000));
        return j;
    }

    @Test
    public void queuedJobIsCancelledAtOnceAndClearedWhileTheRunningOneStays() throws Exception {
        Jobs.Job run = running();
        Jobs.Job queued = DownloadTest.download();
        Device.tap("Abbrechen");   // the newest job stands first
        assertEquals("cancelled", queued.state);
        assertEquals("Abgebrochen", queued.status);

        Device.tap("Fertige entfernen");
        assertFalse(Jobs.all().contains(queued));
        assertTrue(Jobs.all().contains(run));
        assertEquals("running", run.state);
        DownloadTest.finish(run);
        assertEquals("done", run.state);
    }

    @Test
    public void runningJobShowsProgressAndIsCancelledSavingNothing() throws Exception {
        Jobs.Job j = running();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(Device.until(() -> shadowOf(nm).getNotification(1) != null
                && shadowOf(nm).getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100, 30_000));
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(App.CH_PROGRESS, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Device.tap("Abbrechen");
        assertTrue(j.status, Device.until(() -> "Abgebrochen".equals(j.status), 60_000));
        assertEquals("cancelled", j.state);
        assertTrue(j.uris.isEmpty());
    }

    @Test
    public void cancelDuringTheCutSavesNothing() throws Exception {
        LookupTest.lookUp(Served.url("clip.mp4"), "clip · Generic");
        Device.type("Von", "1");
        Jobs.Job j = DownloadTest.download();
        assertTrue(j.status, Device.until(() -> "Schneide Ausschnitt …".equals(j.status), 60_000));
        Device.tap("Abbrechen");
        assertTrue(j.status, Device.until(() -> "Abgebrochen".equals(j.status), 60_000));
        assertTrue(j.uris.isEmpty());
    }

    @Test
    public void serviceTimeoutCancelsTheRunningJob() throws Exception {
        Jobs.Job j = running();
        Device.timeout();
        assertTrue(j.status, Device.until(() -> "Abgebrochen".equals(j.status), 60_000));
        assertEquals("cancelled", j.state);
        assertTrue(j.uris.isEmpty());
    }
}
