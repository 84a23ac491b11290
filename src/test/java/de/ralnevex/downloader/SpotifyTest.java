package de.ralnevex.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.ralnevex.downloader.stubs.Device;

/** Spotify links, against the open.spotify.com stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyTest {

    static final String TRACK = "https://open.spotify.com/track/4cOdK2wGLETKBW3PvgPWqT";

    @Before public void launch() { Device.launch(); }
    @After public void close() { Device.close(); }

    /**
     * Engine.info reports through a callback, so the result is caught in a one-element array that
     * the lambda may write. The device is stepped until the result arrives, failing the test after
     * 30 seconds, so the returned value is never null.
     */
    static Engine.Info info(String url) {
        Engine.Info[] got = new Engine.Info[1];
        Engine.info(url, i -> got[0] = i);
        assertTrue(Device.until(() -> got[0] != null, 30_000));
        return got[0];
    }

    @Test
    public void songShowsBothArtistsLengthAndCover() {
        LookupTest.lookUp(TRACK, "Morgenlicht · Lena Vogt, Jonas Kern · 3:21 · Spotify");
        assertTrue(Device.shows("Spotify · track · 1 Titel"));
        Engine.Info i = info(TRACK);
        // The two artists come back in order as separate entries, while the screen shows them
        // joined with a comma.
        assertEquals(List.of("Lena Vogt", "Jonas Kern"), i.tracks.get(0).artists);
        assertEquals("https://i.scdn.co/image/morgenlicht-640", i.thumb);
    }

    @Test
    public void shortLinkLeadsToTheAlbum() {
        LookupTest.lookUp("https://spotify.link/nordwind42", "Spotify · album · 3 Titel");
        // Info asked for with the short link itself gives the album's title, its count of three
        // and its cover, and the second track carries the album name.
        Engine.Info i = info("https://spotify.link/nordwind42");
        assertEquals("Nordwind", i.title);
        assertEquals(3, i.total);
        assertEquals("Nordwind", i.tracks.get(1).album);
        assertEquals(List.of("Lena Vogt", "Jonas Kern"), i.tracks.get(1).artists);
        assertEquals("https://i.scdn.co/image/nordwind-640", i.thumb);
    }

    @Test
    public void playlistLeavesEpisodesOutAndArtistShowsTopSongs() {
        // The si query parameter must not keep the playlist from being recognised, and the intl-de
        // segment in the next link must not keep the artist from being recognised.
        LookupTest.lookUp("https://open.spotify.com/playlist/37i9dQZF1DXcBWIGoYBM5M?si=x", "Spotify · playlist · 3 Titel");
        LookupTest.lookUp("https://open.spotify.com/intl-de/artist/0OdUWJ0sBjDrqHygGUXeCF", "Mira Sand – Top-Songs");
        assertTrue(Device.shows("Spotify · artist · 2 Titel"));
    }

    @Test
    public void podcastAndUnknownLinksShowTheAppsMessages() {
        LookupTest.lookUp("https://open.spotify.com/show/5CfCWKI5pZ28U0uOzXkDHe",
                "Unterstützt werden Spotify-Songs, -Alben, -Playlists und -Künstler (keine Podcasts).");
        LookupTest.lookUp("https://open.spotify.com/album/0000000000000000000000",
                "Spotify-Link nicht gefunden (privat oder gelöscht?).");
    }

    @Test
    public void downloadSearchesEachTrackAndListsWhatWasNotFound() {
        LookupTest.lookUp(TRACK, "Spotify · track · 1 Titel");
        assertTrue(Device.shows("[x] Audio"));
        // The job ends in the error state, and its status names the track that was not found as
        // its artists, a hyphen, then its title.
        Jobs.Job j = DownloadTest.finish(DownloadTest.download());
        assertTrue(j.spotify);
        assertEquals("error", j.state);
        assertEquals("✖ Kein Titel geladen: Lena Vogt, Jonas Kern - Morgenlicht – nicht gefunden", j.status);
    }

    @Test
    public void spotifyRefKnowsTheLinkForms() {
        // spotifyRef gives type and id for the URI form and for web links, ignoring surrounding
        // spaces and skipping a locale segment, an embed prefix, another spotify.com host and a
        // query. An unsupported type gives a one-element array, a short link gives "short" with
        // the whole link, and a foreign host gives null.
        assertArrayEquals(new String[]{"track", "4cOdK2wGLETKBW3PvgPWqT"}, Engine.spotifyRef(" spotify:track:4cOdK2wGLETKBW3PvgPWqT "));
        assertArrayEquals(new String[]{"album", "1DFixLWuPkv3KT3TnV35m3"},
                Engine.spotifyRef("https://play.spotify.com/intl-de/embed/album/1DFixLWuPkv3KT3TnV35m3?si=1"));
        assertArrayEquals(new String[]{"unsupported"}, Engine.spotifyRef("https://open.spotify.com/episode/5CfCWKI5pZ28U0uOzXkDHe"));
        assertArrayEquals(new String[]{"short", "https://spotify.app.link/abc"}, Engine.spotifyRef("https://spotify.app.link/abc"));
        assertNull(Engine.spotifyRef("https://example.com/track/4cOdK2wGLETKBW3PvgPWqT"));
    }
}
