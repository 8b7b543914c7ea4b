package uk.fendetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The YouTube side of the stand-in server, through the app's repositories. */
@RunWith(RobolectricTestRunner.class)
public class StandInYouTubeTest {
    private static final YouTubeRepository.Rules ANY = new YouTubeRepository.Rules(false, "", "");

    @BeforeClass public static void server() throws IOException { StandInServer.start(); }

    /**
     * Keeps only the ids, in order, so a page can be compared with a List.of in a single
     * assertEquals.
     */
    private static List<String> ids(List<YouTubeRepository.Track> tracks) {
        List<String> ids = new ArrayList<>();
        for (YouTubeRepository.Track track : tracks) ids.add(track.id);
        return ids;
    }

    @Test public void searchPagesThroughResults() throws Exception {
        YouTubeRepository.SearchPage first = YouTubeRepository.get().searchPage("river lights", ANY, null);
        assertEquals(4, first.tracks.size());
        assertEquals("River Lights", first.tracks.get(0).channel);
        assertEquals("https://www.youtube.com/@riverlights", first.tracks.get(0).creatorUrl);
        // The query is spelt as the data expects, so no correction comes back, which shows up here
        // as an empty string.
        assertEquals("", first.suggestion);
        assertNotNull(first.next);
        // Passing first.next back as the token gives the following page, and that page ends the
        // results.
        YouTubeRepository.SearchPage second = YouTubeRepository.get().searchPage("river lights", ANY, first.next);
        assertEquals(List.of("rlAcoustic5"), ids(second.tracks));
        assertNull(second.next);
    }

    @Test public void misspeltQueryGivesSuggestion() throws Exception {
        YouTubeRepository.SearchPage page = YouTubeRepository.get().searchPage("sunsett drive", ANY, null);
        // The results are the matches for the mended words, because the server searches with its
        // corrected words and not with the typed ones.
        assertEquals("sunset drive", page.suggestion);
        assertEquals(List.of("rlSunset001", "rlAcoustic5"), ids(page.tracks));
    }

    @Test public void resolveGivesAudioOnTheAudioHost() throws Exception {
        YouTubeRepository.Resolved resolved = YouTubeRepository.get().resolve("https://www.youtube.com/watch?v=rlHarbour02", ANY, false);
        assertEquals("Harbour Lights", resolved.title);
        assertEquals("audio/mp4", resolved.mimeType);
        // The audio URLs the server lists all point at its googlevideo.com audio host, so the
        // chosen stream must come from there.
        assertTrue(resolved.sourceHost.endsWith(".googlevideo.com"));
        // Of the two streams the server offers, itag 140 is the audio/mp4 one, and the chosen URL
        // must still carry its clen and lmt parameters.
        assertTrue(resolved.url, resolved.url.contains("itag=140") && resolved.url.contains("clen=") && resolved.url.contains("lmt="));
        try {
            // The server answers 404 for an id its data lacks, and that must reach the caller as
            // an IOException whose message names the code.
            YouTubeRepository.get().resolve("unknown0000", ANY, false);
            fail("an unknown id resolved");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    @Test public void creatorsAreFoundAndTheirUploadsPage() throws Exception {
        CreatorRepository.CreatorPage found = CreatorRepository.get().searchCreators("night bus", null);
        assertEquals(1, found.creators.size());
        assertEquals("Night Bus Radio", found.creators.get(0).name);
        assertEquals(8400, found.creators.get(0).subscriberCount);
        CreatorRepository.ChannelPage first = CreatorRepository.get().channel("https://www.youtube.com/@riverlights", null);
        assertEquals("River Lights", first.creator.name);
        assertEquals(4, first.tracks.size());
        // The uploads are paged by the channel's own URL together with the token, just as search
        // pages are.
        CreatorRepository.ChannelPage second = CreatorRepository.get().channel(first.creator.url, first.next);
        assertEquals(List.of("rlAcoustic5"), ids(second.tracks));
        assertNull(second.next);
    }

    /** Thirty to an upstream page, a call stops at fifty inside the second; the next goes on from there. */
    @Test public void pagesStoppedAtFiftyGoOnWhereTheyStopped() throws Exception {
        CreatorRepository.CreatorPage clubs = CreatorRepository.get().searchCreators("tape club", null);
        assertEquals(50, clubs.creators.size());
        CreatorRepository.CreatorPage more = CreatorRepository.get().searchCreators("tape club", clubs.next);
        // Fifty plus ten makes sixty results in all. The second call starts at the 21st item of
        // upstream page two, so its first result is number 51.
        assertEquals(10, more.creators.size());
        assertEquals("Tape Club 51", more.creators.get(0).name);
        CreatorRepository.ChannelPage tapes = CreatorRepository.get().channel("https://www.youtube.com/@tapearchive", null);
        assertEquals(50, tapes.tracks.size());
        CreatorRepository.ChannelPage rest = CreatorRepository.get().channel(tapes.creator.url, tapes.next);
        assertEquals(10, rest.tracks.size());
        // tapeArc0051 is the 51st upload, the first one the earlier call left out.
        assertEquals("tapeArc0051", rest.tracks.get(0).id);
        assertNull(rest.next);
    }
}
