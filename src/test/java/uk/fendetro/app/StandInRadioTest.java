/*
 * Calls the app's radio clients directly against the StandInServer and checks the parsed results
 * without any UI. await turns each callback-style call into a return value by idling the main
 * looper until the callback fires. The tests cover station directory search, a BBC day schedule
 * and a station with none, BBC episodes with a tracklist fallback, and NTS episodes loaded from a
 * page link.
 */
package uk.fendetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The radio side of the stand-in server, through the app's clients. */
@RunWith(RobolectricTestRunner.class)
public class StandInRadioTest {
    @BeforeClass public static void server() throws IOException { StandInServer.start(); }

    /** Runs the main looper until the client's callback has delivered; NONE stands for a delivered null. */
    private static final Object NONE = new Object();
    /**
     * The caller's lambda receives a setter and passes it on as the client's callback.
     */
    private static <T> T await(Consumer<Consumer<T>> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // A delivered null is stored as NONE, because a null in the reference means no answer has
        // arrived yet.
        call.accept(value -> result.set(value == null ? NONE : value));
        // Up to 500 rounds of idling the main looper, with 20 ms sleeps, give the callback about
        // 10 seconds of sleep time to arrive.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", result.get() != null);
        // NONE is turned back into null, so a test can assert on a null answer.
        @SuppressWarnings("unchecked") T value = result.get() == NONE ? null : (T) result.get();
        return value;
    }

    private static List<String> credits(RadioProgramme.Tracklist list) {
        List<String> rows = new ArrayList<>();
        // Each row becomes "artist - title offset". An empty offset leaves a trailing space, as in
        // the NTS expectations.
        for (RadioProgramme.Credit c : list.rows) rows.add(c.artist + " - " + c.title + " " + c.offset);
        return rows;
    }

    @Test public void stationDirectoryKeepsPublicHomepages() throws Exception {
        StationDirectory directory = new StationDirectory();
        // A failed search is delivered as null, which the size check then rejects.
        List<RadarStore.Station> jazz = await(done -> directory.search("Jazz", true, false, (stations, failed) -> done.accept(failed ? null : stations)));
        // Jazz Night Radio's homepage is its stream, and Old Pier Jazz is broken.
        assertEquals(1, jazz.size());
        assertEquals("Harbour Jazz FM", jazz.get(0).name);
        assertEquals("https://harbourjazz.example/", jazz.get(0).live);
        assertEquals("GB · jazz · soul", jazz.get(0).note);
        // The same directory with the two flags swapped and the query "harbour" still finds only
        // Harbour Jazz FM.
        List<RadarStore.Station> uk = await(done -> directory.search("harbour", false, true, (stations, failed) -> done.accept(failed ? null : stations)));
        assertEquals(1, uk.size());
        assertEquals("Harbour Jazz FM", uk.get(0).name);
    }

    @Test public void bbcScheduleIsLiveTodayAndAMissingDayIsEmpty() throws Exception {
        LocalDate today = LocalDate.now(BbcSchedule.UK);
        Instant now = Instant.now();
        BbcScheduleClient client = new BbcScheduleClient(BbcStation.fromPage("https://www.bbc.co.uk/sounds/play/live:bbc_6music"));
        // The three callback values are packed into one array, so await can return them together.
        Object[] day = await(done -> client.load(today, false, (rows, days, failed) -> done.accept(new Object[] {rows, days, failed})));
        @SuppressWarnings("unchecked") List<BbcSchedule.Broadcast> rows = (List<BbcSchedule.Broadcast>) day[0];
        assertEquals(4, rows.size());
        // The day count reported for today is 1, and the failure flag is false.
        assertEquals(1, day[1]);
        assertEquals(false, day[2]);
        // Exactly one of the four broadcasts is on air at the instant taken before the load.
        assertEquals(1, rows.stream().filter(b -> b.onAir(now)).count());
        // The first broadcast links to its show's page, the page that shared links use too.
        assertEquals("https://www.bbc.co.uk/sounds/brand/p0nighttd", rows.get(0).show.page);
        // The server answers 404 for a station it has no schedule for: an empty day, not a failure.
        BbcScheduleClient york = new BbcScheduleClient(BbcStation.fromPage("https://www.bbc.co.uk/sounds/play/live:bbc_radio_york"));
        Object[] missing = await(done -> york.load(today, false, (r, days, failed) -> done.accept(new Object[] {r, days, failed})));
        assertTrue(((List<?>) missing[0]).isEmpty());
        assertEquals(0, missing[1]);
        assertEquals(false, missing[2]);
    }

    @Test public void bbcProgrammeTracksFallBackToTheOriginalBroadcast() throws Exception {
        BbcProgrammeClient client = new BbcProgrammeClient();
        // Page 0 holds both episodes and reports next as -1.
        RadioProgramme.Episodes page = await(done -> client.episodes("p0nighttd", 0, done));
        assertEquals(2, page.rows.size());
        assertEquals(-1, page.next);
        assertEquals("Night Tides", page.rows.get(0).show);
        RadioProgramme.Tracklist own = await(done -> client.tracks(page.rows.get(0), done));
        // The first episode's own segments are used, so original is false and offsets run past one
        // hour.
        assertFalse(own.original);
        assertEquals(List.of("River Lights - Harbour Lights 1:15", "The Quiet Room - Quiet Piano 1:02:05"), credits(own));
        // The second episode's version has no segments, so its programme page names the original.
        RadioProgramme.Tracklist original = await(done -> client.tracks(page.rows.get(1), done));
        assertTrue(original.original);
        assertEquals(List.of("Night Bus Radio - City Sounds 2:00"), credits(original));
    }

    @Test public void ntsEpisodeFromItsPageIsVerifiedAndGetsItsTracklist() throws Exception {
        NtsProgramme client = new NtsProgramme();
        RadioProgramme.Episodes page = await(done -> client.episodes("ruby-savage", 0, done));
        assertEquals(2, page.rows.size());
        assertEquals(-1, page.next);
        // The Episode is built from the link alone. Its title and date come back on the loaded
        // tracklist.
        RadioProgramme.Episode linked = RadioProgramme.fromPage("https://www.nts.live/shows/ruby-savage/episodes/ruby-savage-13th-september-2026");
        RadioProgramme.Tracklist list = await(done -> client.tracks(linked, done));
        assertEquals("Ruby Savage", list.episode.title);
        assertEquals("13 Sep 2026", list.episode.date);
        assertEquals(List.of("Nina Simone - Come Ye ", "The Carmets - Silver Moon Beach ", "Sandra Cross - I Lived For You "), credits(list));
        RadioProgramme.Episode unknown = RadioProgramme.fromPage("https://www.nts.live/shows/ruby-savage/episodes/no-such-episode");
        // An episode the server does not know yields null rather than an empty list.
        RadioProgramme.Tracklist none = await(done -> client.tracks(unknown, done));
        assertNull(none);
    }
}
