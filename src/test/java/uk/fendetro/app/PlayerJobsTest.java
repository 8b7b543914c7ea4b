/*
 * Drives MainActivity under Robolectric the way a user would, against the server that
 * StandInServer starts once for the class, with a PlaybackService bound fresh for each test. Each
 * step taps a view found by its content description or its visible text, then runs the main looper
 * until the screen text or the player reaches an expected state. The player is read from the
 * service's first media session, so checks on playback state, queue length and current index see
 * what the activity's taps commanded. ListeningStore and PlaylistStore are opened directly to
 * confirm what the UI saved or removed.
 */
package uk.fendetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static uk.fendetro.app.MainActivityTest.clickText;
import static uk.fendetro.app.MainActivityTest.screen;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Start;

/** Search, play, the queue, saved episodes, creators, Explore tiles and playlists, from MainActivity as a user uses them, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * The exact text of two result rows as screen() reports them: the title, a newline, then the
     * creator and the duration joined by " · ". Most checks below match whole rows, so a change to
     * the row layout breaks every contains check built on these.
     */
    private static final String SUNSET = "Sunset Drive (Official Audio)\nRiver Lights · 3:34", HARBOUR = "Harbour Lights\nRiver Lights · 3:09";
    private ServiceController<PlaybackService> service;
    private MainActivity activity;

    /**
     * Runs once per class; every test relies on it answering search, stream, creator and
     * suggestion requests.
     */
    @BeforeClass public static void server() throws IOException { StandInServer.start(); }

    @Before public void open() {
        // The service is bound before the activity is built. The wait below then holds until the
        // first session lists a connected controller, so later taps reach a player.
        service = Start.bindPlaybackService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !service.get().getSessions().get(0).getConnectedControllers().isEmpty());
    }

    /**
     * Destroyed after each test, so the next test binds a new service.
     */
    @After public void close() { service.destroy(); }

    /**
     * Gives null once the service has no sessions, so await treats a missing player as not done
     * yet instead of throwing.
     */
    private Player player() { return service.get().getSessions().isEmpty() ? null : service.get().getSessions().get(0).getPlayer(); }

    /** The player's clock moves on with the looper's. */
    private void await(BooleanSupplier done) {
        // The player() != null guard runs first, so done never sees a null player. On timeout the
        // message carries the player's last error, which is usually the reason a playback wait
        // fails.
        MainActivityTest.await(activity, () -> player() != null && done.getAsBoolean(), () -> "player error " + (player() == null ? null : player().getPlayerError()));
    }

    private List<View> views(Predicate<View> wanted) { return MainActivityTest.views(activity, wanted); }

    /**
     * Matches the whole content description exactly; String.valueOf turns a view with no
     * description into the text "null", which none of the descriptions used here equal.
     */
    private List<View> views(String description) { return views(view -> description.contentEquals(String.valueOf(view.getContentDescription()))); }

    private List<View> fields() { return views(view -> view instanceof EditText); }

    /**
     * index picks among matching views in screen order; for example, "Add to queue", 1 is the
     * button on the second result row. Idling the main looper lets the work posted by the click
     * run before the next check.
     */
    private void tap(String description, int index) { views(description).get(index).performClick(); ShadowLooper.idleMainLooper(); }

    private void search(String query, String include, String exclude, String firstResult) {
        // Reopening the search page each time keeps the query box as the first EditText, which the
        // next line relies on.
        activity.showSearch();
        ((EditText) fields().get(0)).setText(query);
        // The include and exclude boxes are found by hint rather than by position. Passing ""
        // writes an empty rule over whatever an earlier call left, because the page keeps its
        // rules between searches (the last check of the first test relies on this).
        for (View field : fields()) {
            if ("Include words".contentEquals(((EditText) field).getHint())) ((EditText) field).setText(include);
            if ("Exclude words".contentEquals(((EditText) field).getHint())) ((EditText) field).setText(exclude);
        }
        clickText(activity, "Search");
        // Returns as soon as firstResult appears anywhere on screen.
        await(() -> screen(activity).contains(firstResult));
    }

    /**
     * The first page holds SUNSET and HARBOUR but not the acoustic cut. "More" loads the next page
     * and then disappears, so the catalogue has no third page for this query.
     */
    @Test public void searchListsPagesSuggestsLinksAndFilters() {
        search("river lights", "", "", SUNSET);
        assertTrue(screen(activity).contains(HARBOUR));
        assertFalse(screen(activity).contains("Sunset Drive (acoustic)\nRiver Lights · 3:21"));
        clickText(activity, "More");
        await(() -> screen(activity).contains("Sunset Drive (acoustic)\nRiver Lights · 3:21"));
        assertFalse(screen(activity).contains("More"));

        // A misspelt query yields a "Did you mean" row. Tapping it reruns the search with the
        // corrected words, so the row goes away and results appear.
        search("sunsett drive", "", "", "Did you mean: sunset drive");
        clickText(activity, "Did you mean: sunset drive");
        await(() -> !screen(activity).contains("Did you mean: sunset drive") && screen(activity).contains(SUNSET));

        // A single video link as the query lists only that video, not the other songs by the same
        // creator.
        search("https://www.youtube.com/watch?v=rlHarbour02", "", "", HARBOUR);
        assertFalse(screen(activity).contains(SUNSET));

        // With the include rule, only titles containing "acoustic" remain. With the exclude rule,
        // SUNSET drops out because its title carries "Official", so the match ignores case.
        search("river lights", "acoustic", "", "Sunset Drive (acoustic)\nRiver Lights · 3:21");
        assertFalse(screen(activity).contains(SUNSET));
        search("river lights", "", "official", HARBOUR);
        assertFalse(screen(activity).contains(SUNSET));
        activity.showSearch();
        // The page still shows "official" after being reopened, so the exclude rule persists until
        // a search overwrites it.
        assertTrue("the rules are kept", screen(activity).contains("official"));
    }

    @Test public void tappingResultPlaysAndMiniPlayerControlsIt() {
        search("river lights", "", "", SUNSET);
        clickText(activity, SUNSET);
        await(() -> player().isPlaying());
        assertEquals(Player.STATE_READY, player().getPlaybackState());
        // 214_000 ms is the 3:34 shown in SUNSET's row; the 1000 ms delta allows for rounding
        // between the listed and the decoded length.
        assertEquals(214_000, player().getDuration(), 1000);
        assertTrue(screen(activity).contains("Sunset Drive (Official Audio)\nRiver Lights"));
        await(() -> !views("Pause").isEmpty());
        tap("Pause", 0);
        await(() -> !player().isPlaying() && !views("Play").isEmpty());
        // Index 1 is HARBOUR's row, so the queue becomes SUNSET at index 0 followed by HARBOUR.
        tap("Add to queue", 1);
        await(() -> player().getMediaItemCount() == 2);
        // Next moves to index 1 and the mini player's text follows it. Previous then returns to
        // index 0, and Play resumes from the paused state.
        tap("Next", 0);
        await(() -> screen(activity).contains("Harbour Lights\nRiver Lights"));
        assertEquals(1, player().getCurrentMediaItemIndex());
        tap("Previous", 0);
        await(() -> player().getCurrentMediaItemIndex() == 0);
        tap("Play", 0);
        await(() -> player().isPlaying());
    }

    @Test public void queueListsAddedResultsPlaysOneAndKeepsPreparationMode() {
        search("river lights", "", "", SUNSET);
        // Both rows are queued without anything playing, in the order SUNSET, HARBOUR.
        tap("Add to queue", 0); tap("Add to queue", 1);
        await(() -> player().getMediaItemCount() == 2);
        activity.showQueue();
        // Queue rows join title and creator with " · " on one line, unlike the two-line result
        // rows.
        assertTrue(screen(activity).contains("Harbour Lights · River Lights"));
        clickText(activity, "Harbour Lights · River Lights");
        await(() -> player().isPlaying() && player().getCurrentMediaItemIndex() == 1);

        // The mode cycles from Wi-Fi only to any network, to off, and back to Wi-Fi only. Leaving
        // for Home and returning shows that "off" was stored, not just drawn.
        assertTrue(screen(activity).contains("Prepare next: Wi-Fi only"));
        tap("Preparation mode", 0); assertTrue(screen(activity).contains("Prepare next: any network"));
        tap("Preparation mode", 0); assertTrue(screen(activity).contains("Prepare next: off"));
        activity.showHome(); activity.showQueue();
        assertTrue(screen(activity).contains("Prepare next: off"));
        tap("Preparation mode", 0); assertTrue(screen(activity).contains("Prepare next: Wi-Fi only"));
    }

    @Test public void savedEpisodeIsListedResumesAndIsRemoved() {
        search("river lights", "", "", SUNSET);
        // Index 0 is SUNSET's row, so the Library gains that episode.
        tap("Save episode", 0);
        activity.showLibrary();
        clickText(activity, SUNSET);
        await(() -> player().isPlaying());
        // The seek and pause make ListeningStore record a resume point. The wait holds until the
        // stored value reaches at least 60 000 ms.
        player().seekTo(60_000); player().pause();
        await(() -> new ListeningStore(activity).resumePositionMs("rlSunset001") >= 60_000);
        // Playing HARBOUR makes SUNSET no longer current, so reopening it later must take its
        // start from the store.
        search("river lights", "", "", HARBOUR);
        clickText(activity, HARBOUR);
        await(() -> player().isPlaying() && "rlHarbour02".equals(player().getCurrentMediaItem().mediaId));

        List<Long> starts = new ArrayList<>(); // the audio runs faster than time here, so the start is taken as it is set
        // Each transition records the position the newly current item starts at. A single resumed
        // episode therefore yields one entry.
        player().addListener(new Player.Listener() { @Override public void onMediaItemTransition(MediaItem item, int reason) { starts.add(player().getCurrentPosition()); } });
        long saved = new ListeningStore(activity).resumePositionMs("rlSunset001"); // the pause may land a little past the seek
        activity.showLibrary();
        clickText(activity, SUNSET);
        await(() -> player().isPlaying() && "rlSunset001".equals(player().getCurrentMediaItem().mediaId));
        // Exactly one transition took place, and it started at the stored point rather than at
        // zero.
        assertEquals(List.of(saved), starts);
        // The same button on the Library row now removes the saved episode, which the reopened
        // Library confirms.
        tap("Save episode", 0);
        activity.showLibrary();
        assertFalse(screen(activity).contains(SUNSET));
    }

    @Test public void creatorsAreFoundOpenedPagedSavedAndRemoved() {
        activity.showSearch();
        // Pressing Creators with an empty query prompts for a name instead of searching.
        clickText(activity, "Creators");
        await(() -> screen(activity).contains("Enter a creator name to search."));
        ((EditText) fields().get(0)).setText("night bus");
        clickText(activity, "Creators");
        await(() -> screen(activity).contains("Night Bus Radio"));
        clickText(activity, "Night Bus Radio");
        await(() -> screen(activity).contains("8,400 subscribers"));
        assertTrue(screen(activity).contains("Lofi and talk for late journeys."));
        // The creator's live stream is left out of the uploads list.
        assertFalse("a live stream is no upload", screen(activity).contains("Night bus lofi live\nNight Bus Radio"));
        // An unknown channel link ends in the load error with a retry hint, not an empty page.
        activity.showCreator("https://www.youtube.com/@nosuchchannel");
        await(() -> screen(activity).contains("Unable to load creator videos. Check your connection and retry."));

        activity.showSearch(); ((EditText) fields().get(0)).setText("river lights");
        clickText(activity, "Creators");
        await(() -> screen(activity).contains("River Lights"));
        clickText(activity, "River Lights");
        await(() -> screen(activity).contains(HARBOUR));
        // The creator page is paged like search: the acoustic cut only arrives after More.
        assertFalse(screen(activity).contains("Sunset Drive (acoustic)\nRiver Lights · 3:21"));
        clickText(activity, "More");
        await(() -> screen(activity).contains("Sunset Drive (acoustic)\nRiver Lights · 3:21"));
        clickText(activity, SUNSET);
        await(() -> player().isPlaying() && "rlSunset001".equals(player().getCurrentMediaItem().mediaId));
        // Saving during playback adds the creator to the Library. Removing it from its Library
        // page takes it out again.
        clickText(activity, "Save creator");
        activity.showLibrary();
        clickText(activity, "River Lights");
        await(() -> screen(activity).contains("Remove creator"));
        clickText(activity, "Remove creator");
        activity.showLibrary();
        assertFalse(screen(activity).contains("River Lights"));
    }

    @Test public void exploreTilesAreAddedOpenedMovedRemovedAndReset() {
        activity.showHome();
        clickText(activity, "Add tile");
        // Adding with empty fields is refused with a message; no tile is added.
        assertTrue(screen(activity).contains("Invalid Explore tile ID."));
        // defaults counts the built-in tiles. The new tile is appended at index defaults, directly
        // after "Lo-fi".
        int defaults = views("Remove tile").size();
        ((EditText) fields().get(0)).setText("Night rides"); ((EditText) fields().get(1)).setText("night bus");
        // Music only is set before adding, so the tile's results later leave out the talk episode.
        clickText(activity, "Music only");
        clickText(activity, "Add tile");
        assertEquals(defaults + 1, views("Remove tile").size());
        assertNext("Lo-fi", "Night rides");
        // Move up on the new tile puts it at defaults - 1, so Move down at that same index returns
        // it to the end.
        tap("Move up", defaults);
        assertNext("Night rides", "Lo-fi");
        tap("Move down", defaults - 1);
        assertNext("Lo-fi", "Night rides");

        clickText(activity, "Night rides");
        await(() -> screen(activity).contains("Lofi beats for the night bus\nNight Bus Radio · 1:00:00"));
        assertFalse("music only", screen(activity).contains("Night bus talk: city sounds\nNight Bus Radio · 25:00"));
        activity.showHome();
        tap("Remove tile", defaults);
        assertFalse(screen(activity).contains("Night rides"));
        // A built-in tile is removed and another moved, so that Reset tiles has both changes to
        // undo. The store's count and the adjacency of two built-in tiles confirm the default list
        // and order are back.
        tap("Remove tile", 0); tap("Move down", 0);
        clickText(activity, "Reset tiles");
        assertEquals(new ListeningStore(activity).listTiles().size(), defaults);
        assertNext("AI & Tech", "Wes Roth");
    }

    @Test public void playlistIsCreatedFilledPlayedTrimmedSuggestedAndDeleted() {
        String piano = "Quiet piano for reading\nThe Quiet Room · 30:00", lamp = "Reading lamp (official music video)\nThe Quiet Room · 4:00";
        activity.showLibrary();
        clickText(activity, "Create");
        // An empty name is refused, and the store stays empty.
        assertTrue(screen(activity).contains("Enter a playlist name."));
        assertTrue(new PlaylistStore(activity).list().isEmpty());
        ((EditText) fields().get(0)).setText("Evening");
        clickText(activity, "Create");
        assertTrue(screen(activity).contains("Evening · 0"));

        activity.showSearch(); ((EditText) fields().get(0)).setText("the quiet room");
        clickText(activity, "Music only"); clickText(activity, "Search");
        await(() -> screen(activity).contains(lamp));
        // For rows 0 and 1, the popup's first item is the only playlist, "Evening".
        // performIdentifierAction acts as picking it, and the toast confirms each add. Piano ends
        // up first and lamp second.
        for (int row : new int[] {0, 1}) {
            tap("Add to playlist", row);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals("Evening", menu.getMenu().getItem(0).getTitle().toString());
            menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
            assertEquals("Added to Evening", ShadowToast.getTextOfLatestToast());
        }
        activity.showLibrary();
        clickText(activity, "Evening · 2");
        // Tapping a playlist track queues the whole playlist and starts at that track, here index
        // 1 of 2.
        clickText(activity, lamp);
        await(() -> player().isPlaying() && player().getMediaItemCount() == 2 && player().getCurrentMediaItemIndex() == 1);
        // Play all restarts from the first entry, the piano track.
        clickText(activity, "Play all");
        await(() -> player().isPlaying() && "qrPiano0001".equals(player().getCurrentMediaItem().mediaId));
        tap("Remove from playlist", 0);
        assertFalse(screen(activity).contains(piano));

        // Suggestions offer more from the playlist's creator.
        tap("Suggestions", 0);
        clickText(activity, "More music from The Quiet Room");
        await(() -> screen(activity).contains("Window seat (official music video)\nThe Quiet Room · 3:18"));
        // The lamp line appears once, as a playlist row: tracks already in the playlist are not
        // offered again.
        assertEquals("the playlist's own track is no suggestion", 1, screen(activity).stream().filter(lamp::equals).count());
        tap("Add to this playlist", 0);
        // Every row naming the creator is now the lamp track followed by Window seat, so the added
        // suggestion is appended after the existing entries.
        assertEquals(List.of(lamp, "Window seat (official music video)\nThe Quiet Room · 3:18"),
                screen(activity).stream().filter(line -> line.contains("The Quiet Room ·")).collect(java.util.stream.Collectors.toList()));
        // Deleting removes both the Library row and the stored playlist.
        clickText(activity, "Delete playlist");
        assertFalse(screen(activity).contains("Evening · 2"));
        assertTrue(new PlaylistStore(activity).list().isEmpty());
    }

    /**
     * Passes when second's first occurrence comes directly after first's. An absent first gives
     * -1, and the check then expects second at index 0.
     */
    private void assertNext(String first, String second) {
        List<String> home = screen(activity);
        assertEquals(home.indexOf(first) + 1, home.indexOf(second));
    }
}
