package uk.fendetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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

    private ServiceController<PlaybackService> service;

    @After public void stopPlaybackService() { service.destroy(); }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    static List<String> screen(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>(); texts(activity.getWindow().getDecorView(), out); return out;
    }

    @Test public void opensOnHomeWithTilesAndEachPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> home = screen(activity);
        assertTrue(home.contains("Music Radar"));
        for (ListeningStore.ExploreTile tile : new ListeningStore(activity).listTiles()) assertTrue(home.contains(tile.title));
        activity.showLibrary(); assertTrue(screen(activity).contains("Saved episodes"));
        activity.showQueue(); assertTrue(screen(activity).contains("Queue"));
        activity.showSearch(); assertTrue(screen(activity).contains("Music only"));
    }

    @Test public void emptySearchIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.runSearch("   ", new YouTubeRepository.Rules(false, "", ""));
        assertTrue(screen(activity).contains("Enter a search phrase."));
    }

    /** The views on screen that the predicate picks, in drawing order. */
    static List<View> views(MainActivity activity, Predicate<View> wanted) {
        List<View> found = new ArrayList<>(); collect(activity.getWindow().getDecorView(), wanted, found); return found;
    }

    private static void collect(View view, Predicate<View> wanted, List<View> out) {
        if (wanted.test(view)) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), wanted, out);
    }

    static void clickText(MainActivity activity, String label) {
        View found = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, found); found.performClick(); ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View hit = find(((ViewGroup) view).getChildAt(i), label); if (hit != null) return hit;
        }
        return null;
    }
}
