package de.ralnevex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ralnevex.downloader.stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartMakesChannelsAndBringsEngineUp() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(App.CH_PROGRESS));
        assertNotNull(nm.getNotificationChannel(App.CH_DONE));
        assertTrue(Device.until(() -> "ready".equals(Engine.state()), 120_000));
        assertTrue(Engine.isReady());
        assertTrue(Engine.text(), Engine.text().startsWith("Engine "));
        assertEquals("ready", Engine.state());
    }

    @Test
    public void engineUpdateOnRequestReportsItsOutcome() {
        Device.launch();
        assertTrue(Device.until(Engine::isReady, 120_000));
        Device.tap("Engine aktualisieren");
        // GitHub can't be reached here: the update ends in the app's own message.
        assertTrue(Device.until(() -> Device.shows("Update fehlgeschlagen ("), 60_000));
        assertEquals("ready", Engine.state());
        Device.close();
    }
}
