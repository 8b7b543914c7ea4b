/*
 * Robolectric tests that start MainActivity against a bound PlaybackService and read the screen by
 * walking its view tree for TextView texts. screen and clickText idle the main looper so posted
 * work renders before anything is read or after a click. await polls while moving the looper clock
 * on, for work done on the app's background thread.
 */
package uk.fendetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The host's part: Robolectric binds the controller to a running PlaybackService. */
    @Before public void bindPlaybackService() { service = Start.bindPlaybackService(); }

    /**
     * Set before each test and destroyed after it.
     */
    private ServiceController<PlaybackService> service;

    @After public void stopPlaybackService() { service.destroy(); }

    static List<String> screen(MainActivity activity) {
        // Runs posted main-thread work first, so the views reflect it.
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (View view : views(activity, v -> v instanceof TextView)) out.add(((TextView) view).getText().toString());
        return out;
    }

    @Test public void opensOnHomeWithTilesAndEachPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> home = screen(activity);
        assertTrue(home.contains("Music Radar"));
        // A fresh ListeningStore reads the same stored tiles that Home listed.
        for (ListeningStore.ExploreTile tile : new ListeningStore(activity).listTiles()) assertTrue(home.contains(tile.title));
        activity.showLibrary(); assertTrue(screen(activity).contains("Saved episodes"));
        activity.showQueue(); assertTrue(screen(activity).contains("Queue"));
        activity.showSearch(); assertTrue(screen(activity).contains("Music only"));
    }

    @Test public void emptySearchIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Spaces only count as blank after trim, so search refuses before reaching the network.
        activity.runSearch("   ", new YouTubeRepository.Rules(false, "", ""));
        assertTrue(screen(activity).contains("Enter a search phrase."));
    }

    /** The views on screen that the predicate picks, in drawing order. */
    static List<View> views(MainActivity activity, Predicate<View> wanted) {
        List<View> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), wanted, found); return found;
    }

    private static void collect(View view, Predicate<View> wanted, List<View> out) {
        if (wanted.test(view)) out.add(view);
        // Depth-first, each parent before its children, with children in index order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), wanted, out);
    }

    static void clickText(MainActivity activity, String label) {
        List<View> found = views(activity, view -> view instanceof TextView && label.contentEquals(((TextView) view).getText()));
        // Fails with the label if nothing matches; otherwise clicks only the first match and then
        // runs posted work.
        assertFalse(label, found.isEmpty()); found.get(0).performClick(); ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper, moving its clock on, while the app's threads work, until done holds (a RuntimeException counts as not yet); a timeout names the state and the screen. */
    static void await(MainActivity activity, BooleanSupplier done, Supplier<Object> state) {
        // Up to 400 rounds, each moving the looper clock on 25 ms and sleeping 25 ms for real,
        // which is about 10 seconds of real sleep in total.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            // An exception here means the state is not ready yet.
            try { if (done.getAsBoolean()) return; } catch (RuntimeException notYet) { }
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out; " + state.get() + "; screen: " + screen(activity));
    }
}
