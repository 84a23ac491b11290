package de.ralnevex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.ralnevex.downloader.stubs.Device;

/** Looking up a link from the screen. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    @Before public void launch() { Device.launch(); }
    @After public void close() { Device.close(); }

    static void lookUp(String url, String expect) {
        Device.type("Link", url);
        Device.tap("Prüfen");
        boolean ok = Device.until(() -> Device.shows(expect), 120_000);
        assertTrue(String.join("\n", Device.texts()), ok);
    }

    @Test
    public void clipShowsTitleSiteAndQualities() throws Exception {
        lookUp(Served.url("page.html"), "Seite (1) · HTML5MediaEmbed");
        Device.pick("480p");
        Device.pick("240p");
        assertTrue(Device.shows("Herunterladen"));
        assertTrue(Device.shows("Von"));
        assertFalse(Device.shows("Ganze Playlist"));
    }

    @Test
    public void feedIsAPlaylist() throws Exception {
        lookUp(Served.url("feed.xml"), "Playlist · 3 Einträge");
        assertTrue(Device.shows("Ganze Playlist"));
        assertFalse(Device.shows("Von"));
        assertFalse(Device.shows("nur die ersten"));
    }

    @Test
    public void bigFeedIsLockedForAFreeAccount() throws Exception {
        lookUp(Served.url("big.xml"), "Playlist · " + Engine.FREE_LIMIT + " Einträge");
        assertTrue(Device.shows("nur die ersten " + Engine.FREE_LIMIT + " von " + (Engine.FREE_LIMIT + 1) + " geladen"));
    }

    @Test
    public void lookupErrorIsShownFriendly() throws Exception {
        lookUp(Served.url("leer.html"), "Diese Seite wird nicht unterstützt.");
        assertFalse(Device.shows("Herunterladen"));
    }

    @Test
    public void emptyLinkIsNotLookedUp() {
        Device.type("Link", "  ");
        Device.tap("Prüfen");
        Device.work(300);
        assertTrue(Device.shows("Bitte einen Link einfügen."));
        assertFalse(Device.shows("Herunterladen"));
    }

    @Test
    public void friendlyMapsEngineErrors() {
        assertEquals("Das Video ist privat.", Engine.friendly("[info] x\nERROR: [youtube] abc: Private video"));
        assertEquals("Diese Seite wird nicht unterstützt.", Engine.friendly("ERROR: Unsupported URL: http://x"));
        assertEquals("Keine Internetverbindung.", Engine.friendly("ERROR: Unable to resolve host"));
        assertEquals("Unbekannter Fehler", Engine.friendly(null));
        assertEquals(300, Engine.friendly("x".repeat(400)).length());
    }
}
