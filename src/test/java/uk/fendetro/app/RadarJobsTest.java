/*
 * Runs Music Radar inside MainActivity under Robolectric on a tall 360dp screen, against the
 * StandInServer, starting the activity within each test so that a test can supply a launch intent.
 * Views are found by the start of their content description; tap waits until one exists. choose
 * and confirm act on the latest AlertDialog, and the main looper is idled after each action. The
 * tests cover tabs and back handling across recreation, an unreadable saved station list, station
 * and show search with favourites, schedule days and live marking, tracklists and saved finds,
 * finds added to playlists, and shared links. Toast text is the main evidence that an action
 * completed.
 */
package uk.fendetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static uk.fendetro.app.MainActivityTest.clickText;
import static uk.fendetro.app.MainActivityTest.screen;
import static uk.fendetro.app.MainActivityTest.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Start;

/** Music Radar's jobs, from MainActivity as a user runs them, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class RadarJobsTest {
    private ServiceController<PlaybackService> service;
    /**
     * The controller is kept so that tests can recreate the activity or deliver a new intent to
     * it.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass public static void server() throws IOException { StandInServer.start(); }

    /**
     * Only the service is bound here; each test builds the activity through start or radar.
     */
    @Before public void open() { service = Start.bindPlaybackService(); }

    @After public void close() { service.destroy(); }

    private MainActivity activity() { return controller.get(); }

    /**
     * A null intent gives an ordinary launch. A share intent makes the activity open the
     * link-handling menu that choose then answers.
     */
    private void start(Intent intent) { controller = Robolectric.buildActivity(MainActivity.class, intent).setup(); }

    /**
     * On timeout, the last toast is reported, since most failures here show up as an error toast.
     */
    private void await(BooleanSupplier done) { MainActivityTest.await(activity(), done, () -> "last toast " + ShadowToast.getTextOfLatestToast()); }

    private boolean shows(String text) { return screen(activity()).contains(text); }

    private void awaitText(String text) { await(() -> shows(text)); }

    /** The views whose spoken label starts with the description. */
    private List<View> described(String description) {
        // Prefix matching lets "Tracklist" match a label such as "Tracklist · Harbour songs". A
        // view with no description yields "null", which matches no prefix used here.
        return views(activity(), view -> String.valueOf(view.getContentDescription()).startsWith(description));
    }

    /** Taps the first view with that spoken label once it is on screen. */
    private void tap(String description) {
        // Waiting first matters because many labels only appear after a network answer or a dialog
        // opens.
        await(() -> !described(description).isEmpty());
        described(description).get(0).performClick(); ShadowLooper.idleMainLooper();
    }

    /**
     * Idling after setText lets listeners that filter on each change run before the next step.
     */
    private void type(String description, String text) { ((EditText) described(description).get(0)).setText(text); ShadowLooper.idleMainLooper(); }

    /** Picks an item of the menu on top. */
    private void choose(String item) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        // The failure message lists the offered items, so a renamed entry is easy to spot.
        assertTrue(item + " in " + items, items.contains(item));
        shadowOf(menu).clickOnItem(items.indexOf(item)); ShadowLooper.idleMainLooper();
    }

    /** Presses the positive button of the form on top. */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the Radar screen from a normal launch.
     */
    private void radar() { start(null); clickText(activity(), "Music Radar"); }

    @Test public void tabsSwitchBackClosesTheOverlayFirstAndStateSurvivesRecreation() {
        radar();
        // Tab titles carry counts. Four stations exist before anything is added, and the saved
        // finds tab starts at zero.
        assertTrue(shows("Stations · 4")); assertTrue(shows("Interplanetary Criminal"));
        clickText(activity(), "Saved finds · 0");
        assertTrue(shows("Keep a song for later"));
        clickText(activity(), "★ Favourites");
        assertTrue(shows("Keep your favourites here"));
        clickText(activity(), "Stations · 4");
        clickText(activity(), "Find stations");
        type("Station search", "harbour");
        // After recreation, both the open finder overlay and the typed query are restored.
        controller.recreate();
        assertTrue(shows("Find stations"));
        assertEquals("harbour", ((EditText) described("Station search").get(0)).getText().toString());
        // The first back closes the overlay, leaving the stations tab and no search field. The
        // second back leaves Radar and returns to Explore.
        activity().onBackPressed();
        assertTrue(shows("Stations · 4")); assertTrue(described("Station search").isEmpty());
        activity().onBackPressed();
        assertTrue(shows("Explore"));
    }

    @Test public void anUnreadableStationListIsShownAndTheAddMenuRefusesWhatNeedsIt() {
        // A value that is not a station list is written under the stations key before launch, so
        // the first load fails.
        RuntimeEnvironment.getApplication().getSharedPreferences(RadarStore.FILE, 0).edit().putString("stations_v1", "not a list").commit();
        radar();
        assertTrue(shows("Could not read Radar stations. Your data has been kept."));
        // Both menu items need a readable station list and are refused with the same toast.
        for (String item : List.of("Add show", "Suggestions & removed stations")) {
            tap("Add station or show");
            choose(item);
            assertEquals("The station list could not be read.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void stationsAreFoundAddedAndFavouritedAndShowsFavourited() {
        radar();
        clickText(activity(), "Find stations");
        clickText(activity(), "Internet");
        type("Station search", "Jazz");
        // Searching online lists one page of stations. Review opens a form, and its positive
        // button adds the station, raising the count from 4 to 5.
        clickText(activity(), "Search online");
        awaitText("1 station page");
        tap("Review Harbour Jazz FM");
        confirm();
        assertEquals("Station added", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Stations · 5")); assertTrue(shows("Harbour Jazz FM"));

        clickText(activity(), "Find stations");
        clickText(activity(), "BBC Sounds");
        type("Station search", "6 Music");
        // A BBC Sounds station is added straight from its row, without a review form.
        tap("Add BBC Radio 6 Music");
        assertEquals("BBC Radio 6 Music added", ShadowToast.getTextOfLatestToast());
        clickText(activity(), "Done");
        assertTrue(shows("Stations · 6"));

        tap("Favourite Harbour Jazz FM");
        clickText(activity(), "★ Favourites");
        assertTrue(shows("Favourite stations · 1")); assertTrue(shows("Harbour Jazz FM"));
        tap("Unfavourite Harbour Jazz FM");
        assertFalse(shows("Favourite stations · 1"));

        // The show finder is opened from the Favourites tab. Back closes it before the tab is
        // reopened to check the favourite show.
        clickText(activity(), "Find shows");
        type("Show search", "Interplanetary");
        tap("Favourite show Interplanetary Criminal");
        assertEquals("Added to favourites · Interplanetary Criminal", ShadowToast.getTextOfLatestToast());
        activity().onBackPressed();
        clickText(activity(), "★ Favourites");
        assertTrue(shows("Favourite shows · 1"));
        tap("Unfavourite show Interplanetary Criminal");
        assertFalse(shows("Favourite shows · 1"));
    }

    private List<View> liveRows() {
        // A row counts as live when its text ends with the marker, which has two spaces before
        // "Live".
        return views(activity(), view -> view instanceof TextView && ((TextView) view).getText().toString().endsWith("·  Live ↗"));
    }

    @Test public void bbcScheduleMarksWhatIsLiveTodayShowsAnotherDayAndFollowsTheMinute() throws InterruptedException {
        radar();
        clickText(activity(), "Find shows");
        tap("Browse schedule · BBC Radio 6 Music");
        awaitText("Breakfast on the Quay");
        // Exactly one of today's broadcasts is marked live.
        assertEquals(1, liveRows().size());
        // The expected day header is tomorrow's date in BbcSchedule.UK's zone, formatted in the UK
        // locale and followed by the drop-down mark. A different zone could pick another date near
        // midnight.
        String tomorrow = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK).format(LocalDate.now(BbcSchedule.UK).plusDays(1)) + "  ▾";
        tap("Next day");
        await(() -> shows(tomorrow) && shows("Shows on this day"));
        // Another day lists its shows but marks none live. Going back a day restores the single
        // live row.
        assertTrue(shows("Afternoon Lights")); assertTrue(liveRows().isEmpty());
        tap("Previous day");
        await(() -> liveRows().size() == 1);

        // After the wall clock crosses into a new minute, the looper is advanced 60 s so the
        // per-minute update runs. The check then requires a different View object, so the row must
        // have been rebuilt, not merely kept.
        View before = liveRows().get(0);
        long minute = Instant.now().getEpochSecond() / 60;
        while (Instant.now().getEpochSecond() / 60 == minute) Thread.sleep(200);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> liveRows().size() == 1 && liveRows().get(0) != before);
    }

    @Test public void episodesAndTracklistsFromBbcAndNtsSaveFindsThatSearchTheApp() {
        radar();
        clickText(activity(), "Find shows");
        tap("Browse schedule · BBC Radio 6 Music");
        awaitText("Breakfast on the Quay");
        // The schedule row opens the show's episodes, then an episode's tracklist, where a track
        // can be saved.
        tap("Episodes · Night Tides");
        tap("Tracklist · Harbour songs");
        tap("Save for later · Harbour Lights by River Lights");
        assertEquals("Track saved in Saved finds", ShadowToast.getTextOfLatestToast());
        // Backing out of the pages opened above returns to where the other show's Episodes entry
        // can be found.
        for (int i = 0; i < 4; i++) activity().onBackPressed();

        tap("Episodes · Radiant Life with Ruby Savage");
        tap("Tracklist · Ruby Savage");
        tap("Save for later · Come Ye by Nina Simone");
        activity().onBackPressed(); activity().onBackPressed();
        // Both saved tracks show in the tab count. The find button searches the app and lists the
        // matching result row.
        clickText(activity(), "Saved finds · 2");
        tap("Find in BRC: River Lights Harbour Lights");
        awaitText("Harbour Lights\nRiver Lights · 3:09");
    }

    @Test public void aFindsRecordingGoesToAPlaylistOrStartsOne() {
        start(null);
        new PlaylistStore(activity()).create("Evening");
        RadarStore store = new RadarStore(activity());
        // Finds are written straight into RadarStore, with no id, to skip the browsing steps.
        store.putFind(new RadarStore.Find(null, "Night Tides", "", "River Lights", "Harbour Lights", "", "", System.currentTimeMillis(), false));
        store.putFind(new RadarStore.Find(null, "Night Tides", "", "The Quiet Room", "Quiet Piano", "", "", System.currentTimeMillis(), false));
        clickText(activity(), "Music Radar");
        clickText(activity(), "Saved finds · 2");
        // Harbour Lights matches a recording directly, so it can go straight into the existing
        // playlist.
        tap("Add to playlist · Harbour Lights by River Lights");
        tap("Add recording to Evening");
        assertEquals("Added to Evening", ShadowToast.getTextOfLatestToast());
        tap("Add to playlist · Quiet Piano by The Quiet Room");
        // Quiet Piano only matches a recording with another title, so a version check is shown
        // first. That recording is then used to start a new playlist.
        awaitText("Check version · may be a different mix");
        tap("Use recording · Quiet piano for reading");
        tap("Create a playlist with this track");
        type("Playlist name", "Radar picks");
        tap("Create playlist and add recording");
        assertEquals("Added to Radar picks", ShadowToast.getTextOfLatestToast());
        activity().showLibrary();
        assertTrue(shows("Evening · 1")); assertTrue(shows("Radar picks · 1"));
        // list().get(0) is taken as Evening, the first playlist created. Its one entry must be the
        // Harbour Lights recording's id.
        assertEquals("rlHarbour02", new PlaylistStore(activity()).list().get(0).entries.get(0).track.id);
    }

    /**
     * Builds the plain-text share that the app receives from other apps.
     */
    private static Intent share(String text) { return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text); }

    @Test public void sharedShowAndEpisodeLinksOpenInRadarAndTextWithoutOneShowsTheMessage() {
        // A link can follow other words in the shared text; the menu offers the matching action
        // for it.
        start(share("Night Tides on BBC Sounds https://www.bbc.co.uk/sounds/brand/p0nighttd"));
        choose("Browse episodes");
        awaitText("Harbour songs");
        // newIntent reuses the running activity, so each share is handled without a relaunch.
        controller.newIntent(share("https://www.nts.live/shows/ruby-savage/episodes/ruby-savage-13th-september-2026"));
        choose("View tracklist");
        awaitText("Come Ye");
        // Text with no link shows the message and opens no tracklist.
        controller.newIntent(share("Listen to this tonight"));
        assertTrue(shows("No link that Music Radar can open."));
        assertTrue(described("Tracklist").isEmpty());
    }
}
