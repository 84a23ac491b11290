package de.ralnevex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.ralnevex.downloader.stubs.Device;

/** Account and speed test, against the dl-service.example stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After public void close() { Device.close(); }

    static final String FREE = "Angemeldet als Testnutzer · Free (max. " + Engine.FREE_LIMIT + " pro Playlist)";

    @Test
    public void signInKeepsTheTokenAcrossARestartAndSignOutClearsIt() {
        Device.launch();
        assertTrue(Device.until(() -> Device.shows("Nicht angemeldet"), 30_000));
        Device.tap("Anmelden");
        Intent page = Device.opened.get(0);
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://dl-service.example/downloader/app-login?n="));
        assertTrue(Device.until(() -> Device.shows(FREE), 30_000));
        assertFalse(Engine.acct.unlocked);

        Device.close();
        Device.launch();
        assertTrue(Device.until(() -> Device.shows(FREE), 30_000));
        assertTrue(Engine.acctStatus(true).login);

        Device.tap("Abmelden");
        assertTrue(Device.shows("Nicht angemeldet"));
        assertEquals("", Engine.token());
    }

    @Test
    public void tokenTheServiceRefusesEndsTheSignIn() {
        Engine.setToken("nie-ausgegeben");
        Device.launch();
        assertTrue(Device.until(() -> Device.shows("Anmeldung abgelaufen – bitte neu anmelden."), 30_000));
        assertEquals("", Engine.token());
        assertTrue(Device.shows("Anmelden"));
    }

    @Test
    public void speedTestShowsTheRate() {
        Device.launch();
        Device.tap("Speedtest");
        assertTrue(Device.until(() -> Device.shows(" MB/s"), 60_000));
        assertTrue(Engine.netSpeed > 0);
    }
}
