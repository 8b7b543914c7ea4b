/*
 * Builds and runs the music radar screen. It shows three tabs over RadarStore data: stations,
 * favourite shows and saved finds. It also opens overlay pages for station search, schedules,
 * programme episodes, tracklists and playlist picking. build creates a FrameLayout shell whose
 * first child is the main column; overlays are stacked on it with push and pop, while the finder
 * is added directly above the column and hides it. Most state changes end in render, which clears
 * and redraws the scroll content from fresh store data. snapshot and restore carry sections,
 * scroll offsets, paging and open overlays across recreation, and restore needs build to have run
 * first.
 */
package uk.fendetro.app;

import static uk.fendetro.app.MainActivity.CREAM;
import static uk.fendetro.app.MainActivity.LIME;
import static uk.fendetro.app.MainActivity.MUTED;
import static uk.fendetro.app.MainActivity.PANEL;
import static uk.fendetro.app.MainActivity.PANEL_LIGHT;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

final class RadarPage {
/**
 * Page size for paging saved finds and favourite shows; twice this value also bounds the playlist
 * selection cache kept by remember.
 */
private static final int PAGE = 20;
private final MainActivity activity;
private final Consumer<String> search;
private final RadarStore store;
private final RadarForms forms;
private final ExecutorService searches;
private final PlaylistStore playlists;
/**
 * Playlist chosen for each track credit, keyed by creditKey; insertion order lets remember evict
 * the oldest entry first.
 */
private final Map<String, RadarPlaylist.Selection> selections = new LinkedHashMap<>();
/**
 * View references created by build and set to null by detach; methods that touch them assume build
 * has run since the last detach.
 */
private FrameLayout shell;
private LinearLayout layout;
private LinearLayout tools;
private LinearLayout tabs;
private ScrollView scroll;
private LinearLayout root;
private RadarFinder finder;
private RadarSchedule schedule;
private RadarProgramme episodes;
private RadarProgramme tracklist;
private RadarPlaylist picker;
private Toast feedback;
private AlertDialog choice;
/**
 * Data read by the last successful render; stations stays null until one succeeds, which
 * openFinder, receive, chooseStation and suggestions check before using it.
 */
private List<RadarStore.Station> stations;
private List<RadarStore.Find> finds;
private Set<String> favourites;
/**
 * Starts as an empty map so favouriteShows and showStar work before the first render has loaded
 * anything.
 */
private Map<String, RadarStore.ShowLink> showStars = Collections.emptyMap();
/**
 * starredOnly filters the stations tab to favourites, compact mirrors the store's list style for
 * the current station count, saved selects the saved finds section and showsCollapsed hides the
 * favourite show rows.
 */
private boolean starredOnly, compact, saved, showsCollapsed;
private int showLimit = PAGE;
/**
 * Each section keeps its own scroll offset while the other one is shown; limit is how many saved
 * finds are drawn.
 */
private int stationScroll, findScroll, limit = PAGE;
/**
 * openStation is the single station drawn as a full card in compact mode and expanded is the
 * single show whose latest episode is open; an empty string means none.
 */
private String openStation = "", expanded = "";
/**
 * Share whose menu from receive is still showing; snapshot saves its URL so restore can show the
 * menu again, and Menu clears it when an item is picked or the dialog is dismissed.
 */
private RadarLinks.Share pendingShare;

RadarPage(MainActivity activity, Consumer<String> search, RadarStore store, PlaylistStore playlists, ExecutorService searches) {
        this.playlists = playlists;
        this.searches = searches;
        this.activity = activity;
        this.search = search;
        this.store = store;
        forms = new RadarForms(activity, store, this);
    }
/**
 * Creates a new shell on each call: a header with the add button, the tab row, the tool row and
 * then a weighted ScrollView holding root. The -1 and -2 sizes are MATCH_PARENT and WRAP_CONTENT.
 * render fills the tabs, tools and root and restores the scroll offset of whichever section is
 * active.
 */
View build() {
        shell = new FrameLayout(activity);
        layout = column();
        layout.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0);

        LinearLayout header = activity.row();
        header.addView(activity.text("Music Radar", 27, CREAM, true), weight());
        Button add = action("＋ Add", "Add station or show", true, this::addMenu);
        add.setPadding(activity.dp(14), activity.dp(4), activity.dp(14), activity.dp(4));
        header.addView(add);
        layout.addView(header, activity.lp(-1, -2, 0, 0, 0, 7));

        tabs = activity.row();
        layout.addView(tabs, activity.lp(-1, -2, 0, 0, 0, 7));
        tools = activity.row();
        layout.addView(tools, activity.lp(-1, -2, 0, 0, 0, 4));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        root = column();
        root.setPadding(0, 0, 0, activity.dp(18));
        scroll.addView(root);
        // Zero height with weight 1 lets the ScrollView take whatever height the header, tabs and
        // tools leave over.
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        render(saved ? findScroll : stationScroll);
        shell.addView(layout, new FrameLayout.LayoutParams(-1, -1));
        return shell;
    }
/**
 * Releases the views but keeps data and flags, so a later build redraws the same state. Overlays
 * are dismissed first because dismissSchedule and dismissFinder still need shell. The live scroll
 * offset is stored in the active section's field before scroll is set to null.
 */
void detach() {
        selections.clear();
        dismissSchedule();
        dismissFinder();
        tools = null;
        layout = null;
        shell = null;
        if (scroll != null) {
            if (saved) {
                findScroll = scroll.getScrollY();
            }
            else {
                stationScroll = scroll.getScrollY();
            }
        }
        tabs = null;
        root = null;
        scroll = null;
    }
/**
 * Closes everything layered over the lists: overlay pages, the open form and any menu or
 * confirmation dialog. It also drops a pending share so it is not restored later.
 */
void closeEditors() {
        dismissSchedule();
        dismissFinder();
        forms.close();
        if (choice != null) {
            choice.dismiss();
        }
        pendingShare = null;
    }
/**
 * closeEditors runs before detach because dismissing overlays removes children of shell, which
 * detach then sets to null.
 */
void destroy() {
        closeEditors();
        if (feedback != null) {
            feedback.cancel();
        }
        detach();
    }
/**
 * Only sets fields; it takes effect at the next render or build, which then shows saved finds from
 * the top.
 */
void openSaved() {
        saved = true;
        findScroll = 0;
    }
/**
 * Undoes one level per press and returns false when nothing is left, so the caller can handle back
 * itself. The picker first gets the chance to step back inside itself and is closed only when it
 * has nowhere to go.
 */
boolean back() {
        if (picker != null) {
            if (!picker.back()) {
                finishPicker();
            }
            return true;
        }
        // Overlays are checked in the same top-down order that dismissSchedule closes them, so
        // each press pops only the page on top.
        if (tracklist != null) {
            tracklist.close();
            tracklist = null;
            pop();
            return true;
        }
        if (episodes != null) {
            episodes.close();
            episodes = null;
            pop();
            return true;
        }
        if (schedule != null) {
            finishSchedule();
            return true;
        }
        if (finder != null) {
            finishFinder();
            return true;
        }
        // With no overlay open, back leaves the saved section, then closes an open episode, then a
        // compact open station, then the favourites filter.
        if (saved) {
            switchSection(false);
            return true;
        }
        if (!expanded.isEmpty()) {
            expanded = "";
            render(scroll.getScrollY());
            return true;
        }
        if (compact && !openStation.isEmpty()) {
            openStation = "";
            render(scroll.getScrollY());
            return true;
        }
        if (starredOnly) {
            starredOnly = false;
            render(0);
            return true;
        }
        return false;
    }
/**
 * The active section's offset is read live from the ScrollView when it is attached; otherwise the
 * stored field is used. Each overlay adds its own bundle only while it is open, and the form draft
 * is always saved.
 */
Bundle snapshot() {
        Bundle state = new Bundle();
        state.putBoolean("saved", saved);
        state.putInt("stations", !saved && scroll != null ? scroll.getScrollY() : stationScroll);
        state.putInt("finds", saved && scroll != null ? scroll.getScrollY() : findScroll);
        state.putInt("limit", limit);
        state.putString("expanded", expanded);
        state.putString("openStation", openStation);
        state.putBoolean("starredOnly", starredOnly);
        if (finder != null) {
            state.putBundle("finder", finder.snapshot());
        }
        if (schedule != null) {
            state.putBundle("schedule", schedule.snapshot());
        }
        if (episodes != null) {
            state.putBundle("episodes", episodes.snapshot());
        }
        if (tracklist != null) {
            state.putBundle("tracks", tracklist.snapshot());
        }
        if (picker != null) {
            state.putBundle("picker", picker.snapshot());
        }
        state.putInt("showLimit", showLimit);
        state.putBoolean("showsCollapsed", showsCollapsed);
        state.putBundle("draft", forms.snapshot());
        if (pendingShare != null) {
            state.putString("share", pendingShare.url);
        }
        return state;
    }
/**
 * render runs first so the lists exist behind the overlays. The finder is added at index 1 before
 * the pushes, so schedule, episodes, tracklist and picker stack above it in the same order as when
 * saved. A restored form draft takes precedence over a pending share.
 */
void restore(Bundle state) {
        if (state == null) {
            return;
        }
        saved = state.getBoolean("saved");
        stationScroll = state.getInt("stations");
        findScroll = state.getInt("finds");
        limit = state.getInt("limit", PAGE);
        expanded = state.getString("expanded", "");
        openStation = state.getString("openStation", "");
        starredOnly = state.getBoolean("starredOnly");
        showLimit = state.getInt("showLimit", PAGE);
        showsCollapsed = state.getBoolean("showsCollapsed");
        render(saved ? findScroll : stationScroll);
        if (state.getBundle("finder") != null) {
            openFinder(state.getBundle("finder"));
        }
        Bundle opened = state.getBundle("schedule");
        if (opened != null) {
            // The schedule bundle keeps its station page under "station"; if BbcStation.fromPage
            // no longer recognises it, no schedule is reopened. This local shadows the field,
            // which openSchedule sets.
            BbcStation schedule = BbcStation.fromPage(opened.getString("station", ""));
            if (schedule != null) {
                openSchedule(schedule, opened);
            }
        }
        Bundle episodeBundle = state.getBundle("episodes");
        Bundle tracksBundle = state.getBundle("tracks");
        if (episodeBundle != null) {
            episodes = RadarProgramme.restore(activity, this, episodeBundle);
            push(episodes.build(episodeBundle));
        }
        if (tracksBundle != null) {
            tracklist = RadarProgramme.restore(activity, this, tracksBundle);
            push(tracklist.build(tracksBundle));
        }
        Bundle chooser = state.getBundle("picker");
        if (chooser != null) {
            openPicker(RadarPlaylist.restore(chooser), chooser);
        }
        if (state.getBundle("draft") != null) {
            forms.open(state.getBundle("draft"));
        }
        else if (state.containsKey("share")) {
            // The share is rebuilt from its URL alone, with empty artist and title.
            receive(new RadarLinks.Share(state.getString("share"), "", ""));
        }
    }
/**
 * Stores the offset of the section being left, then renders the target section at its remembered
 * offset. Example: from stations scrolled to 300 with findScroll 0, switchSection(true) sets
 * stationScroll to 300 and renders at 0; switching back renders at 300 again.
 */
private void switchSection(boolean value) {
        if (saved) {
            findScroll = scroll.getScrollY();
        }
        else {
            stationScroll = scroll.getScrollY();
        }
        saved = value;
        render(value ? findScroll : stationScroll);
    }
/**
 * Redraws tabs, tools and content for the current flags. All store reads happen first; if one
 * throws IllegalStateException, its message replaces the content and the tabs and tools keep their
 * last contents. The store decides compact from the station count. The scroll position is posted
 * so it applies after the new children are laid out.
 */
private void render(int stationPosition) {
        root.removeAllViews();
        try {
            stations = store.stations();
            finds = store.finds();
            favourites = store.favourites();
            compact = store.compact(stations.size());
            showStars = store.favouriteShows();
        }
        catch (IllegalStateException e) {
            root.addView(activity.text(e.getMessage(), 15, CREAM, false));
            return;
        }

        tabs.removeAllViews();
        // This tab is highlighted only in the plain stations view. In the favourites view it acts
        // as "show all": it clears the filter, the open station and the open episode, and starts
        // at the top instead of restoring stationScroll.
        TextView stationTab = section("Stations · " + stations.size(), !saved && !starredOnly, () -> {
            if (starredOnly) {
                starredOnly = false;
                openStation = "";
                expanded = "";
                stationScroll = 0;
                saved = false;
                render(0);
            }
            else {
                switchSection(false);
            }
        });
        if (starredOnly) {
            stationTab.setContentDescription("Show all stations");
        }
        tabs.addView(stationTab, weight());
        // Highlighted only when the stations section is filtered to favourites; its spoken label
        // gives both favourite counts.
        TextView favouriteTab = section("★ Favourites", saved ? false : starredOnly, this::showFavourites);
        favouriteTab.setContentDescription("Show favourites, " + showStars.size()
                + " shows, " + favourites.size() + " stations");
        tabs.addView(favouriteTab, weight());
        tabs.addView(section("Saved finds · " + finds.size(), saved, () -> switchSection(true)),
                weight());

        tools.removeAllViews();
        // The find buttons and the compact toggle belong to the stations section only; GONE also
        // removes their space from the layout.
        tools.setVisibility(saved ? View.GONE : View.VISIBLE);
        if (saved) {
            drawFinds();
        }
        else {
            drawStations();
        }
        // The local copy keeps the posted scroll on this ScrollView even if the field is replaced
        // or set to null before it runs.
        ScrollView scroll = this.scroll;
        scroll.post(() -> scroll.scrollTo(0, stationPosition));
    }
/**
 * In favourites mode the favourite shows come first, then only starred stations, and the method
 * returns before the add buttons and suggestions. The empty-list prompt appears only in the
 * unfiltered view.
 */
private void drawStations() {
        drawStationTools();
        if (starredOnly) {
            drawFavouriteShows();
        }

        if (!starredOnly && stations.isEmpty()) {
            root.addView(activity.text("Add a station or a favourite show to get started.",
                    17, CREAM, true), activity.lp(-1, -2, 0, 18, 0, 12));
        }

        for (RadarStore.Station item : stations) {
            if (starredOnly && !favourites.contains(item.id)) {
                continue;
            }
            // In compact mode every station except openStation is drawn as a one-line row. Rows
            // get 4 above and 2 below as margins, cards 7 and 4.
            boolean collapsed = compact && !openStation.equals(item.id);
            root.addView(collapsed ? compactRow(item) : stationCard(item),
                    activity.lp(-1, -2, 0, collapsed ? 4 : 7, 0, collapsed ? 2 : 4));
        }
        if (starredOnly) {
            return;
        }

        LinearLayout row = activity.row();
        row.addView(action("Add station", "Add station", false,
                () -> forms.station(null, "", false)), weight());
        row.addView(action("Add show", "Add show", false, () -> chooseStation("")),
                weight());
        root.addView(row, activity.lp(-1, -2, 0, 8, 0, 4));
        // A tab-styled TextView used as a button that opens the suggestions menu; it is never
        // highlighted.
        root.addView(section("Suggestions & removed stations", false, this::suggestions));
    }
/**
 * Closes overlays and resets paging and collapse, so the favourites view always opens at the top
 * with the first PAGE shows visible.
 */
void showFavourites() {
        dismissSchedule();
        dismissFinder();
        saved = false;
        starredOnly = true;
        openStation = "";
        expanded = "";
        showLimit = PAGE;
        showsCollapsed = false;
        render(0);
    }
private void drawFavouriteShows() {
        if (showStars.isEmpty() && favourites.isEmpty()) {
            root.addView(activity.text("Keep your favourites here", 21, CREAM, true),
                    activity.lp(-1, -2, 2, 20, 2, 8));
            root.addView(activity.text("Tap ☆ beside a station or a show. Try Find shows to browse BBC schedules.",
                    15, MUTED, false), activity.lp(-1, -2, 2, 0, 2, 12));
        }
        // Collapsing is offered only when favourite stations follow and there are more than 5
        // shows. Example: 6 shows and no starred station is not collapsible, so showsCollapsed is
        // forced false and the list cannot stay hidden with no toggle to reopen it.
        boolean collapsible = !favourites.isEmpty() && showStars.size() > 5;
        if (!collapsible) {
            showsCollapsed = false;
        }
        if (!showStars.isEmpty()) {
            String heading = "Favourite shows · " + showStars.size();
            // The heading gets a down arrow when collapsed and an up arrow when expanded; without
            // collapsing it has no arrow.
            TextView title = activity.text(heading + (collapsible
                    ? showsCollapsed ? "  ▾" : "  ▴" : ""), 16, LIME, true);
            if (collapsible) {
                title.setMinHeight(activity.dp(48));
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setContentDescription((showsCollapsed ? "Expand" : "Collapse")
                        + " favourite shows");
                title.setOnClickListener(view -> {
                    showsCollapsed = !showsCollapsed;
                    render(0);
                });
                activity.touchFeedback(title, 10);
            }
            root.addView(title, activity.lp(-1, -2, 3, 8, 3, 4));
        }
        if (!showsCollapsed) {
            int shown = 0;
            for (RadarStore.ShowLink item : showStars.values()) {
                // The post-increment compares the count before this row, so with showLimit 20 the
                // first 20 entries are drawn and the 21st stops the loop. Rows follow the map's
                // iteration order.
                if (shown++ >= showLimit) {
                    break;
                }
                root.addView(showRow(item, () -> render(scroll.getScrollY())),
                        activity.lp(-1, -2, 0, 5, 0, 1));
            }
            // More shows adds another PAGE to the limit and redraws at the current scroll offset.
            if (showStars.size() > showLimit) {
                root.addView(action("More shows", "More favourite shows",
                        false, () -> {
                            showLimit += PAGE;
                            render(scroll.getScrollY());
                        }));
            }
        }
        if (!favourites.isEmpty()) {
            root.addView(activity.text("Favourite stations · " + favourites.size(),
                    16, LIME, true), activity.lp(-1, -2, 3, 12, 3, 4));
        }
    }

/**
 * Read-only view of the favourite shows loaded by the last render or toggle.
 */
Map<String, RadarStore.ShowLink> favouriteShows() {
        return Collections.unmodifiableMap(showStars);
    }
/**
 * The store toggles the show and reports whether it was added. showStars is reloaded before after
 * runs, so the redraw it triggers sees the new state.
 */
private void toggleShow(RadarStore.ShowLink show, Runnable after) {
        boolean added = store.toggleShow(show);
        showStars = store.favouriteShows();
        after.run();
        toast((added ? "Added to favourites · " : "Removed from favourites · ")
                + show.name);
    }

/**
 * Icon, colour and spoken label reflect whether the show's key is in showStars when the button is
 * drawn. Errors from the toggle reach the user as a toast through run.
 */
ImageButton showStar(RadarStore.ShowLink show, Runnable after) {
        boolean on = showStars.containsKey(show.key);
        String kind = show.episode ? "episode " : "show ";
        ImageButton button = activity.iconButton(on ? R.drawable.ic_radar_starred
                : R.drawable.ic_radar_star, (on ? "Unfavourite " : "Favourite ")
                + kind + show.name, on ? LIME : MUTED);
        button.setSelected(on);
        button.setOnClickListener(view -> run(() -> toggleShow(show, after)));
        return button;
    }

/**
 * Tapping the body calls openShow. The second line predicts its choice: a series gives Episodes, a
 * recognised tracklist page gives Tracklist, and anything else opens in the browser, labelled as
 * an episode or a show.
 */
View showRow(RadarStore.ShowLink show, Runnable after) {
        LinearLayout row = activity.row();
        row.setPadding(activity.dp(10), activity.dp(6), activity.dp(6), activity.dp(6));
        row.setBackground(activity.background(PANEL, 14));
        LinearLayout body = column();
        body.setMinimumHeight(activity.dp(57));
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(activity.text(show.name, 16, CREAM, true));
        String action = !RadioProgramme.series(show).isEmpty() ? "Episodes ›"
                : RadioProgramme.fromPage(show.page) != null ? "Tracklist ›"
                : show.episode ? "Episode only ↗" : "Show ↗";
        body.addView(activity.text(show.station + "  ·  " + action, 13, MUTED, false),
                activity.lp(-1, -2, 0, 2, 0, 0));
        body.setContentDescription("Open " + (show.episode ? "episode " : "show ")
                + show.name + " · " + show.station + " · " + RadarLinks.host(show.page));
        body.setOnClickListener(view -> openShow(show));
        activity.touchFeedback(body, 10);
        row.addView(body, weight());
        row.addView(showStar(show, after));
        return row;
    }

private void drawStationTools() {
        tools.addView(findButton("Find stations", "Find stations and shows",
                R.drawable.ic_nav_search, () -> openFinder(null)), weight());
        tools.addView(findButton("Find shows", "Find shows", R.drawable.ic_radar_schedule,
                () -> openFinder(RadarFinder.shows())), weight());

        // The toggle writes the opposite setting to the store; render then reads compact back from
        // the store and redraws from the top with no station or episode open.
        ImageButton compactToggle = activity.iconButton(compact
                ? R.drawable.ic_radar_cards : R.drawable.ic_radar_rows, compact
                ? "Show station cards" : "Use compact station list", CREAM);
        compactToggle.setBackground(activity.background(PANEL, 13));
        compactToggle.setOnClickListener(view -> {
            store.setCompact(!compact);
            openStation = "";
            expanded = "";
            render(0);
        });
        tools.addView(compactToggle);
    }

/**
 * The icon and its tint are added only on screens at least 360dp wide; narrower screens get a
 * text-only button.
 */
private Button findButton(String title, String accessibleName, int icon, Runnable action) {
        Button button = action(title, accessibleName, false, action);
        button.setBackground(activity.background(PANEL, 13));
        if (activity.getResources().getConfiguration().screenWidthDp >= 360) {
            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            button.setCompoundDrawableTintList(ColorStateList.valueOf(LIME));
            button.setCompoundDrawablePadding(activity.dp(4));
            button.setPadding(activity.dp(9), activity.dp(3), activity.dp(6), activity.dp(3));
        }
        return button;
    }

/**
 * Toggles the station in the store's favourites, redraws at the current offset and toasts the
 * result; a failing toggle is shown as a toast by run.
 */
private ImageButton star(RadarStore.Station item) {
        boolean on = favourites.contains(item.id);
        ImageButton button = activity.iconButton(on ? R.drawable.ic_radar_starred
                : R.drawable.ic_radar_star, (on ? "Unfavourite " : "Favourite ") + item.name,
                on ? LIME : MUTED);
        button.setSelected(on);
        button.setOnClickListener(view -> run(() -> {
            boolean added = store.toggleFavourite(item.id);
            render(scroll.getScrollY());
            toast((added ? "Added to favourites · " : "Removed from favourites · ")
                    + item.name);
        }));
        return button;
    }

/**
 * The "station:" tag lets scrollTo and reveal find this row again after a redraw.
 */
private View compactRow(RadarStore.Station item) {
        LinearLayout row = activity.row();
        row.setTag("station:" + item.id);
        row.setBackground(activity.background(PANEL, 14));
        row.setPadding(activity.dp(4), activity.dp(6), activity.dp(7), activity.dp(6));
        row.addView(star(item));

        LinearLayout body = column();
        body.setMinimumHeight(activity.dp(48));
        body.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = activity.text(item.name, 16, CREAM, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(name);

        // Stations with shows name the first show and count the rest, so shows A, B and C give "A
        // +2". Stations without shows use the note, or the live link's host when the note is
        // empty.
        String summary = item.shows.isEmpty()
                ? item.note.isEmpty() ? RadarLinks.host(item.live) : item.note
                : item.shows.get(0).name + (item.shows.size() > 1
                ? "  +" + (item.shows.size() - 1) : "");
        TextView detail = activity.text(summary, 13, MUTED, false);
        detail.setMaxLines(1);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(detail);
        body.setContentDescription("Expand " + item.name + " · " + summary);
        // Makes this station the only full card, redraws at the top, then scrolls to the new card.
        // render's own posted scroll to 0 is queued first, so the scroll posted by scrollTo runs
        // after it and wins.
        body.setOnClickListener(view -> {
            openStation = item.id;
            expanded = "";
            render(0);
            scrollTo(root.findViewWithTag("station:" + item.id));
        });
        activity.touchFeedback(body, 10);
        row.addView(body, weight());

        // No live link gives Catch-up, opening the first show's page; unsigned stations say Open;
        // the others say Live.
        Button play = external(item.live.isEmpty() ? "Catch-up" : item.unsigned()
                ? "Open" : "Live", item.name, item.live.isEmpty() ? item.shows.get(0).page
                : item.live, false);
        play.setTextColor(LIME);
        play.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        // The schedule icon appears only when the live link maps to a known station and the screen
        // is at least 360dp wide.
        BbcStation compactSchedule = BbcStation.fromPage(item.live);
        if (compactSchedule != null
                && activity.getResources().getConfiguration().screenWidthDp >= 360) {
            ImageButton timetable = activity.iconButton(R.drawable.ic_radar_schedule,
                    "Schedule · " + item.name, CREAM);
            timetable.setOnClickListener(view -> openSchedule(compactSchedule, null));
            row.addView(timetable);
        }
        row.addView(play);
        row.addView(more("Manage " + item.name, () -> stationMenu(item)));
        return row;
    }

/** False, with a toast, when no station list was ever read, so what needs one refuses. */
private boolean stationsRead() {
        if (stations != null) return true;
        toast("The station list could not be read.");
        return false;
    }

/**
 * A null state opens the default finder. It refuses when no station list was ever loaded. Any
 * schedule stack and previous finder are closed first; the finder then sits at index 1 directly
 * above the column, which is hidden instead of pushed.
 */
private void openFinder(Bundle state) {
        if (!stationsRead()) return;
        dismissSchedule();
        dismissFinder();
        finder = new RadarFinder(activity, this, store, forms);
        shell.addView(finder.build(state), new FrameLayout.LayoutParams(-1, -1));
        layout.setVisibility(View.GONE);
    }

/**
 * removeViewAt(1) relies on the finder being the child just above the column; callers close
 * schedule overlays first so it is on top.
 */
private void dismissFinder() {
        if (finder == null) {
            return;
        }
        finder.close();
        finder = null;
        shell.removeViewAt(1);
        layout.setVisibility(View.VISIBLE);
    }

/**
 * lastAdded is read before the finder is closed. If a station was just added it is revealed;
 * otherwise the list is redrawn where the user left it.
 */
void finishFinder() {
        if (finder == null) {
            return;
        }
        String added = finder.lastAdded();
        dismissFinder();
        if (!added.isEmpty()) {
            reveal(added, null);
        }
        else {
            render(scroll.getScrollY());
        }
    }
private Button scheduleButton(RadarStore.Station station, BbcStation schedule) {
        return action("Schedule", "Schedule · " + station.name, false, () -> openSchedule(schedule, null));
    }

/**
 * Replaces any open schedule, together with the pages stacked on it; a null state starts a fresh
 * schedule.
 */
void openSchedule(BbcStation station, Bundle state) {
        dismissSchedule();
        schedule = new RadarSchedule(activity, this, station);
        push(schedule.build(state));
    }

/**
 * Pops picker, tracklist, episodes and schedule from the top down, with one pop for each page that
 * was pushed.
 */
private void dismissSchedule() {
        if (picker != null) {
            picker.close();
            picker = null;
            pop();
        }
        if (tracklist != null) {
            tracklist.close();
            tracklist = null;
            pop();
        }
        if (episodes != null) {
            episodes.close();
            episodes = null;
            pop();
        }
        if (schedule == null) {
            return;
        }
        schedule.close();
        schedule = null;
        pop();
    }
/**
 * Hides the current top child, the column or another overlay, so only the new page shows; the
 * hidden one stays for pop to reveal.
 */
private void push(View page) {
        shell.getChildAt(shell.getChildCount() - 1).setVisibility(View.GONE);
        shell.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }

/**
 * Removes the top child and shows the one beneath; it needs at least one other child under the
 * page being removed.
 */
private void pop() {
        shell.removeViewAt(shell.getChildCount() - 1);
        shell.getChildAt(shell.getChildCount() - 1).setVisibility(View.VISIBLE);
    }

/**
 * A show with a series opens the episode list and a recognised episode page opens its tracklist;
 * any other page goes to the browser.
 */
void openShow(RadarStore.ShowLink show) {
        if (!RadioProgramme.series(show).isEmpty()) {
            episodes = new RadarProgramme(activity, this, show, null);
            push(episodes.build(null));
            return;
        }
        RadioProgramme.Episode episode = RadioProgramme.fromPage(show.page);
        if (episode == null) {
            openPage(show.page);
        }
        else {
            openTracklist(episode);
        }
    }

void openTracklist(RadioProgramme.Episode episode) {
        tracklist = new RadarProgramme(activity, this, null, episode);
        push(tracklist.build(null));
    }
// The length prefix keeps the artist/title boundary unambiguous.
private static String creditKey(RadarStore.Find find) {
        return find.artist.length() + ":" + find.artist + find.title;
    }

/**
 * Returns null when no playlist was remembered for this artist and title.
 */
RadarPlaylist.Selection selection(RadarStore.Find find) {
        return selections.get(creditKey(find));
    }

/**
 * The cache holds at most PAGE * 2 (40) entries. LinkedHashMap keeps insertion order, so the first
 * key is the oldest; putting an existing key again keeps its old position.
 */
void remember(RadarStore.Find find, RadarPlaylist.Selection playlist) {
        selections.put(creditKey(find), playlist);
        // Evict the oldest entry once the cache grows past its bound.
        if (selections.size() > PAGE * 2) {
            selections.remove(selections.keySet().iterator().next());
        }
    }

Button playlistButton(RadarStore.Find find) {
        Button button = action("＋ Playlist", "Add to playlist · " + find.title + " by " + find.artist, false, () -> openPicker(find, null));
        button.setTextColor(LIME);
        return button;
    }

/**
 * The tracklist's keyboard is hidden so it does not stay over the picker pushed on top.
 */
private void openPicker(RadarStore.Find find, Bundle state) {
        if (tracklist != null) {
            tracklist.hideKeyboard();
        }
        picker = new RadarPlaylist(activity, this, playlists, searches, find);
        push(picker.build(state));
    }

/**
 * Closes the picker and lets the tracklist beneath it, if any, pick up again.
 */
void finishPicker() {
        if (picker == null) {
            return;
        }
        picker.close();
        picker = null;
        pop();
        if (tracklist != null) {
            tracklist.resume();
        }
    }
/**
 * Gives an in-app Episodes or Tracklist button when the show link supports one; otherwise it gives
 * a browser link. stationCard passes primary when the station has no live link.
 */
private Button catchUp(RadarStore.Station station, RadarStore.Show show, boolean primary) {
        RadarStore.ShowLink link = new RadarStore.ShowLink(station, show);
        String label = !BbcProgramme.series(link).isEmpty() ? "Episodes"
                : RadioProgramme.fromPage(link.page) != null ? "Tracklist" : "";
        if (label.isEmpty()) {
            return external("Catch-up", show.name, show.page, primary);
        }
        return action(label, label + " · " + show.name, primary, () -> openShow(link));
    }

/**
 * After the schedule stack closes, a finder underneath resumes; otherwise the lists are redrawn at
 * the current offset.
 */
void finishSchedule() {
        dismissSchedule();
        if (finder != null) {
            finder.resume();
        }
        else {
            render(scroll.getScrollY());
        }
    }

/**
 * Passes a time update to the open schedule and does nothing when none is open.
 */
void updateScheduleTime() {
        if (schedule != null) {
            schedule.updateTime();
        }
    }

/**
 * A station without shows shows the live host as its badge and its own name as the title; with
 * shows, the badge is the station name and the title is the first show. The artwork is 43dp on
 * screens 360dp wide or narrower, 53dp otherwise, and its accent colours the badge and episode
 * headings.
 */
private View stationCard(RadarStore.Station item) {
        LinearLayout card = panel();
        card.setTag("station:" + item.id);
        LinearLayout top = activity.row();
        RadarArtwork artwork = new RadarArtwork(activity, item.id);
        int size = activity.getResources().getConfiguration().screenWidthDp <= 360 ? 43 : 53;
        top.addView(artwork, activity.lp(activity.dp(size), activity.dp(size), 0, 0, 10, 0));
        LinearLayout titleBlock = column();
        boolean music = item.shows.isEmpty();
        String badge = music ? RadarLinks.host(item.live) : item.name;
        TextView name = activity.text(badge.toUpperCase(Locale.ROOT), 12, artwork.accent(), true);
        name.setLetterSpacing(0.075f);
        titleBlock.addView(name);
        String label = music ? item.name : item.shows.get(0).name;
        titleBlock.addView(activity.text(label, 19, CREAM, true), activity.lp(-1, -2, 0, 2, 0, 0));
        if (!item.note.isEmpty()) {
            titleBlock.addView(activity.text(item.note, 13, MUTED, false), activity.lp(-1, -2, 0, 3, 0, 0));
        }
        top.addView(titleBlock, weight());
        top.addView(star(item));
        top.addView(more("Manage " + item.name, () -> stationMenu(item)));
        card.addView(top);

        LinearLayout actions = activity.row();
        if (!item.live.isEmpty()) {
            actions.addView(external(item.unsigned() ? "Open station" : "Live", item.name, item.live, true), weight());
        }
        // Stations without shows get the schedule button inside the action row; stations with
        // shows get it on its own row below.
        BbcStation schedule = BbcStation.fromPage(item.live);
        if (schedule != null && music) {
            actions.addView(scheduleButton(item, schedule), weight());
        }
        if (!music) {
            actions.addView(catchUp(item, item.shows.get(0), item.live.isEmpty()), weight());
        }
        // Unsigned stations offer saving a track link. Other stations with a live link offer Mark
        // live, which saves a find stamped with the current time.
        if (item.unsigned()) {
            actions.addView(action("Save track link", "Save track link from " + item.name, false,
                    () -> forms.track(item.name, "", "", "", false, true)), weight());
        }
        else if (!item.live.isEmpty()) {
            actions.addView(action("Mark live", "Mark live on " + item.name, false,
                    () -> quickSave(RadarStore.Find.mark(item, System.currentTimeMillis()))),
                    weight());
        }
        card.addView(actions, activity.lp(-1, -2, 0, 10, 0, 0));
        if (schedule != null && !music) {
            card.addView(scheduleButton(item, schedule), activity.lp(-1, -2, 0, 7, 0, 0));
        }
        if (!item.tracks.isEmpty()) {
            card.addView(external("Station playlist", item.name, item.tracks, false),
                    activity.lp(-1, -2, 0, 7, 0, 0));
        }

        // The first show is already named in the title block, so only later shows get a header
        // with a menu and a catch-up button. Every show gets its episode block.
        for (int index = 0; index < item.shows.size(); index++) {
            RadarStore.Show show = item.shows.get(index);
            if (index > 0) {
                LinearLayout showHeader = activity.row();
                showHeader.setTag("show:" + show.id);
                showHeader.addView(activity.text(show.name, 17, CREAM, true), weight());
                showHeader.addView(more("Manage show " + show.name, () -> showMenu(item, show)));
                card.addView(showHeader, activity.lp(-1, -2, 0, 12, 0, 0));
                card.addView(catchUp(item, show, false), activity.lp(-1, -2, 0, 4, 0, 0));
            }
            episode(card, item, show, artwork.accent());
        }
        // Collapse appears only in compact mode, where it turns the card back into a row while
        // keeping the scroll offset.
        if (compact) {
            Button collapse = action("Collapse", "Collapse " + item.name, false, () -> {
                openStation = "";
                expanded = "";
                render(scroll.getScrollY());
            });
            card.addView(collapse, activity.lp(-1, -2, 0, 7, 0, 0));
        }
        return card;
    }

/**
 * Adds per-show extras to a station card: a Browse episodes button when NtsProgramme finds a
 * series for the page, a tracklist link, and an expandable latest episode from
 * RadarCatalogue.example.
 */
private void episode(LinearLayout card, RadarStore.Station station, RadarStore.Show show, int accent) {
        RadarCatalogue.Episode latest = RadarCatalogue.example(show);

        if (!NtsProgramme.series(show.page).isEmpty()) {
            Button open = action("Browse episodes", "Episodes · " + show.name, false,
                    () -> openShow(new RadarStore.ShowLink(station, show)));
            open.setTextColor(LIME);
            card.addView(open, activity.lp(-1, -2, 0, 7, 0, 0));
        }
        if (!show.tracks.isEmpty()) {
            card.addView(external("Tracklist", show.name, show.tracks, false),
                    activity.lp(-1, -2, 0, 6, 0, 0));
        }
        // With no catalogue episode for this show there is nothing more to draw.
        if (latest == null) {
            return;
        }

        // expanded holds one show id, so opening one show's episode closes any other.
        boolean open = expanded.equals(show.id);
        String title = (latest.selections.length == 0 ? "Episode" : "Track picks")
                + " · "
                + latest.date;
        TextView disclosure = activity.text(title + (open ? "    −" : "    ＋"),
                14, accent, true);
        disclosure.setGravity(Gravity.CENTER_VERTICAL);
        disclosure.setMinHeight(activity.dp(48));
        disclosure.setContentDescription((open ? "Hide " : "Show ") + title
                + " for " + show.name);
        // open is captured when the row is drawn. Closing keeps the scroll offset; opening scrolls
        // so the card top sits 6dp below the top edge. getTop is relative to root, the
        // ScrollView's only child, so it works as a scroll offset: a card at 900px with dp(6)
        // equal to 18 gives 882.
        disclosure.setOnClickListener(view -> {
            expanded = open ? "" : show.id;
            int top = card.getTop();
            render(open ? scroll.getScrollY()
                    : Math.max(0, top - activity.dp(6)));
        });
        activity.touchFeedback(disclosure, 10);
        card.addView(disclosure, activity.lp(-1, -2, 3, 0, 0, 0));
        if (!open) {
            return;
        }

        String episodeTitle = station.name + " · " + show.name + " · " + latest.date;
        String note = latest.selections.length == 0
                ? "No tracklist confirmed. Mark the elapsed time so you can return to this mix."
                : "A few selections from this episode. Tap Full tracklist to see more.";
        card.addView(activity.text(note, 13, MUTED, false));
        // Each selection pair holds the artist at index 0 and the title at index 1. This Find
        // exists only for the isSaved check; Save track builds a new one stamped with the click
        // time.
        for (String[] saved : latest.selections) {
            RadarStore.Find find = new RadarStore.Find(null, episodeTitle,
                    latest.url, saved[0], saved[1], "", "", System.currentTimeMillis(), false);
            boolean known = isSaved(find);
            LinearLayout row = activity.row();
            LinearLayout text = column();
            text.addView(activity.text(saved[1], 15, CREAM, true));
            text.addView(activity.text(saved[0], 13, MUTED, false));
            card.addView(text, activity.lp(-1, -2, 3, 10, 3, 0));
            row.addView(playlistButton(find), weight());
            if (known) {
                row.addView(action("✓ Saved", "View saved finds for " + saved[1], false,
                        () -> switchSection(true)), weight());
            }
            else {
                row.addView(action("Save track", "Save track " + saved[1] + " by " + saved[0], false,
                        () -> quickSave(new RadarStore.Find(null, episodeTitle, latest.url,
                                saved[0], saved[1], "", "", System.currentTimeMillis(), false))),
                        weight());
            }
            card.addView(row, activity.lp(-1, -2, 0, 9, 0, 0));
        }

        LinearLayout actions = activity.row();
        // Full tracklist opens in the app when RadioProgramme recognises the episode link;
        // otherwise the link opens in the browser.
        RadioProgramme.Episode fullOnRadar = RadioProgramme.fromPage(latest.url);
        actions.addView(fullOnRadar == null
                ? external(latest.selections.length == 0 ? "Episode" : "Full tracklist",
                show.name, latest.url, false)
                : action("Full tracklist", "Full tracklist · " + show.name, false,
                () -> openTracklist(fullOnRadar)), weight());
        // Opens the track form prefilled with the episode title and link so the user can note a
        // position in the mix.
        actions.addView(action("Mark time", "Mark episode time for " + show.name, false,
                () -> forms.track(episodeTitle, latest.url, "", "", true, false)),
                weight());
        card.addView(actions, activity.lp(-1, -2, 0, 10, 0, 4));
    }

/**
 * Shows an empty-state prompt with a way back to stations, or up to limit cards, each with name,
 * details, time and the actions that apply to it.
 */
private void drawFinds() {
        if (finds.isEmpty()) {
            root.addView(activity.text("Keep a song for later", 21, CREAM, true),
                    activity.lp(-1, -2, 0, 19, 0, 7));
            root.addView(activity.text("Open a show’s track picks to save a tune. If you don’t know the name, mark live radio or save a note.", 15, MUTED, false));
            root.addView(action("Browse stations", "Browse stations", true, () -> switchSection(false)),
                    activity.lp(-1, -2, 0, 17, 0, 0));
            return;
        }

        root.addView(activity.text("Links and notes stay on this phone. Check the mix before adding it to a playlist.",
                13, MUTED, false));

        // One formatter per render, with a fixed UK locale and London time zone, so times read the
        // same whatever the device settings.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy · HH:mm:ss z", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        for (int i = 0; i < Math.min(limit, finds.size()); i++) {
            RadarStore.Find item = finds.get(i);
            LinearLayout card = panel();
            LinearLayout top = activity.row();
            top.addView(activity.text(item.label, 13, LIME, true), weight());
            top.addView(more("Manage find " + findName(item), () -> findMenu(item)));
            card.addView(top);
            card.addView(activity.text(findName(item), 19, CREAM, true));
            // The artist gets its own line only when a title exists too, because findName already
            // shows the artist when the title is empty.
            if (!item.artist.isEmpty() && !item.title.isEmpty()) {
                card.addView(activity.text(item.artist, 15, CREAM, false));
            }
            if (!item.note.isEmpty()) {
                card.addView(activity.text(item.note, 15, CREAM, false),
                        activity.lp(-1, -2, 0, 4, 0, 0));
            }
            String when = (item.offset.isEmpty() ? "" : "At " + item.offset + " · ")
                    + format.format(new Date(item.time));
            card.addView(activity.text(when, 13, MUTED, false),
                    activity.lp(-1, -2, 0, 5, 0, 0));
            if (!item.artist.isEmpty() && !item.title.isEmpty()) {
                card.addView(playlistButton(item), activity.lp(-1, -2, 3, 8, 3, 0));
            }

            // Search actions need a query from the find; without one, only the source and edit
            // actions remain.
            if (!item.query().isEmpty()) {
                LinearLayout actions = activity.row();
                actions.addView(action("Find in BRC", "Find in BRC: " + item.query(), true,
                        () -> search.accept(item.query())), weight());
                actions.addView(external("Spotify", "Search Spotify for " + item.query(),
                        RadarLinks.spotify(item.query()), false), weight());
                card.addView(actions, activity.lp(-1, -2, 0, 10, 0, 0));
            }
            // This row's name shadows the saved field inside the loop.
            LinearLayout saved = activity.row();
            RadioProgramme.Episode returnToTracklist = RadioProgramme.fromPage(item.url);
            if (returnToTracklist != null) {
                saved.addView(action("Tracklist", "Reopen tracklist · " + findName(item),
                        false, () -> openTracklist(returnToTracklist)), weight());
            }
            if (!item.url.isEmpty()) {
                saved.addView(external("Source", item.label, item.url, false), weight());
            }
            saved.addView(action(item.query().isEmpty() ? "Add details" : "Edit",
                    "Edit find " + findName(item), false, () -> forms.edit(item)), weight());
            card.addView(saved, activity.lp(-1, -2, 0, 7, 0, 0));
            root.addView(card, activity.lp(-1, -2, 0, 9, 0, 3));
        }
        // More finds raises the limit by PAGE and redraws at the current offset.
        if (finds.size() > limit) {
            root.addView(action("More finds", "Show more saved finds", false, () -> {
                limit += PAGE;
                render(scroll.getScrollY());
            }));
        }
    }

/**
 * Picks the most specific label: title, then artist, then the kind of moment or episode link. For
 * unsigned track pages it uses the last path segment with hyphens turned into spaces, so
 * ".../some-track" gives "some track".
 */
private static String findName(RadarStore.Find find) {
        if (!find.title.isEmpty()) {
            return find.title;
        }
        if (!find.artist.isEmpty()) {
            return find.artist;
        }
        if (find.live) {
            return "Live moment";
        }
        if (!find.offset.isEmpty()) {
            return "Episode moment";
        }
        if (!BbcProgramme.episodeId(find.url).isEmpty()) {
            return "BBC episode";
        }
        if (NtsProgramme.fromPage(find.url) != null) {
            return "NTS episode";
        }
        if (RadarLinks.isUnsignedTrack(find.url)) {
            return Uri.parse(find.url).getLastPathSegment().replace('-', ' ');
        }
        return "Saved find";
    }

/**
 * Each item opens the finder in a given mode, a blank form or the suggestions menu.
 */
private void addMenu() {
        new Menu("Add to Music Radar")
                .add("Find stations", () -> openFinder(null))
                .add("Find shows", () -> openFinder(RadarFinder.shows()))
                .add("BBC Sounds", () -> openFinder(RadarFinder.bbc()))
                .add("Add station", () -> forms.station(null, "", false))
                .add("Add show", () -> chooseStation(""))
                .add("Save a track or note", () -> forms.track("Music Radar", "", "", "", false, false))
                .add("Suggestions & removed stations", this::suggestions)
                .show();
    }

/**
 * With more than 6 stations the finder is opened in show mode, since a menu would be too long.
 * Otherwise there is one menu item per station plus a new station and show.
 */
private void chooseStation(String sharedLink) {
        if (!stationsRead()) return;
        if (stations.size() > 6) {
            openFinder(RadarFinder.forShow(sharedLink));
            return;
        }
        Menu menu = new Menu("Which station carries this show?");
        for (RadarStore.Station item : stations) {
            menu.add(item.name, () -> addShow(item, sharedLink));
        }
        menu.add("＋ New station and show", () -> forms.station(null, sharedLink, true)).show();
    }

/**
 * A station with a known schedule and no shared link lets the user browse the schedule or enter a
 * link; otherwise the show form opens with the shared link prefilled.
 */
void addShow(RadarStore.Station station, String sharedLink) {
        BbcStation schedule = BbcStation.fromPage(station.live);
        if (schedule != null && sharedLink.isEmpty()) {
            new Menu("Add a show on " + station.name)
                    .add("Browse schedule", () -> openSchedule(schedule, null))
                    .add("Enter show link", () -> forms.show(station, null, ""))
                    .show();
            return;
        }
        forms.show(station, null, sharedLink);
    }

/**
 * A suggestion matches an existing station by id or by the key of its live link. Unmatched
 * suggestions can be added whole; matched ones offer each suggested show not already present, and
 * the station with id "nts" also gets the extra catalogue show. If nothing is left to offer, a
 * toast replaces the menu.
 */
private void suggestions() {
        if (!stationsRead()) return;
        List<RadarStore.Station> available = RadarCatalogue.starters();
        available.add(RadarCatalogue.miSoul());
        Menu menu = new Menu("Choose a station or archive show");
        for (RadarStore.Station suggestion : available) {
            RadarStore.Station existing = null;
            for (RadarStore.Station item : stations) {
                if (item.id.equals(suggestion.id)
                        || RadarLinks.key(item.live).equals(RadarLinks.key(suggestion.live))) {
                    existing = item;
                    break;
                }
            }
            if (existing == null) {
                menu.add(suggestion.name, () -> {
                    store.putStation(suggestion);
                    stationSaved(suggestion.id, "Station added");
                });
            }
            else {
                for (RadarStore.Show show : suggestion.shows) {
                    suggestShow(menu, existing, show);
                }
                if (suggestion.id.equals("nts")) {
                    suggestShow(menu, existing, RadarCatalogue.garage());
                }
            }
        }
        if (menu.actions.isEmpty()) {
            toast("All suggestions are already on Radar");
        }
        else {
            menu.show();
        }
    }

/**
 * Adds nothing when any station already has a show with the same id or page key, so a show moved
 * to another station is not offered twice.
 */
private void suggestShow(Menu menu, RadarStore.Station station, RadarStore.Show show) {
        for (RadarStore.Station item : stations) {
            for (RadarStore.Show existing : item.shows) {
                if (existing.id.equals(show.id)
                        || RadarLinks.key(existing.page).equals(RadarLinks.key(show.page))) {
                    return;
                }
            }
        }
        menu.add(station.name + " · " + show.name, () -> {
            store.putShow(station.id, show);
            stationSaved(station.id, "Show added");
        });
    }

/**
 * Shows the schedule in the app for known stations, or as an external page when the catalogue has
 * one. Move to top is hidden for the first station, and removal goes through a confirmation.
 */
private void stationMenu(RadarStore.Station item) {
        Menu menu = new Menu(item.name);
        BbcStation schedule = BbcStation.fromPage(item.live);
        String timetable = RadarCatalogue.schedulePage(item.live);
        if (schedule != null) {
            menu.add("Schedule", () -> openSchedule(schedule, null));
        }
        else if (!timetable.isEmpty()) {
            menu.add("Schedule ↗", () -> openPage(timetable));
        }
        menu.add("Add show", () -> addShow(item, ""));
        menu.add("Save a track or note", () -> forms.track(item.name, item.live, "", "", false, false));
        if (!item.shows.isEmpty()) {
            showOptions(menu, item, item.shows.get(0));
        }
        menu.add("Edit station", () -> forms.station(item, "", false));
        if (!stations.get(0).id.equals(item.id)) {
            menu.add("Move to top", () -> {
                store.changeStation(item.id, true);
                stationSaved(item.id, "Moved to top");
            });
        }
        menu.add("Remove station", () -> confirm("Remove " + item.name + " and its shows?",
                "Your saved finds and favourite show links will stay on this phone.", () -> {
                    store.changeStation(item.id, false);
                    render(scroll.getScrollY());
                }));
        menu.show();
    }

private void showMenu(RadarStore.Station station, RadarStore.Show show) {
        Menu menu = new Menu(show.name);
        showOptions(menu, station, show);
        menu.show();
    }

/**
 * The favourite label reflects the current state of showStars; Make first show is hidden for a
 * station's first show; removal asks first.
 */
private void showOptions(Menu menu, RadarStore.Station station, RadarStore.Show show) {
        RadarStore.ShowLink link = new RadarStore.ShowLink(station, show);
        menu.add((showStars.containsKey(link.key) ? "Unfavourite show · " : "Favourite show · ")
                        + show.name,
                () -> toggleShow(link, () -> render(scroll.getScrollY())));
        menu.add("Mark episode time",
                () -> forms.track(station.name + " · " + show.name,
                        show.page, "", "", true, false));
        if (!station.shows.get(0).id.equals(show.id)) {
            menu.add("Make first show", () -> {
                store.preferShow(station.id, show.id);
                stationSaved(station.id, "First show updated");
            });
        }
        menu.add("Edit show · " + show.name, () -> forms.show(station, show, ""));
        menu.add("Remove show · " + show.name,
                () -> confirm("Remove " + show.name + "?",
                        "Your saved finds and favourite show links will stay on this phone.", () -> {
                            store.removeShow(station.id, show.id);
                            render(scroll.getScrollY());
                        }));
    }

/**
 * Removal asks for confirmation, then redraws at the current offset.
 */
private void findMenu(RadarStore.Find find) {
        new Menu(findName(find)).add("Edit details", () -> forms.edit(find))
                .add("Remove find", () -> confirm("Remove this find?", findName(find), () -> {
                    store.removeFind(find.id);
                    render(scroll.getScrollY());
                }))
                .show();
    }

/**
 * closeEditors clears earlier state, including any pending share. An empty URL opens a track form
 * with the shared artist and title, and unsigned track links open a track form directly. Without a
 * loaded station list nothing more happens. Otherwise the menu gets one entry per way the link can
 * be used, and pendingShare is set just before showing it so a snapshot keeps the URL.
 */
void receive(RadarLinks.Share share) {
        closeEditors();
        if (share.url.isEmpty()) {
            forms.track("Shared tracklist", "", share.artist, share.title, false, false);
            return;
        }
        if (RadarLinks.isUnsignedTrack(share.url)) {
            forms.track("Unsigned Radio", share.url, share.artist, share.title, false, true);
            return;
        }
        if (stations == null) {
            return;
        }

        String host = RadarLinks.host(share.url);
        Menu menu = new Menu("From " + host);
        if (RadarLinks.showKey(share.url).startsWith("bbc:")) {
            menu.add("Browse episodes", () -> openShow(new RadarStore.ShowLink("BBC",
                    "BBC Sounds", share.url, false)));
        }
        if (!NtsProgramme.series(share.url).isEmpty()) {
            menu.add("Browse episodes", () -> openShow(new RadarStore.ShowLink("NTS",
                    "NTS", share.url, false)));
        }
        RadioProgramme.Episode returnToRadar = RadioProgramme.fromPage(share.url);
        if (returnToRadar != null) {
            menu.add("View tracklist", () -> openTracklist(returnToRadar));
        }
        BbcStation bbcStation = BbcStation.fromPage(share.url);
        if (bbcStation != null) {
            // The schedule opens on the date in the link when pageDate finds one, passed as an
            // epoch day under "day".
            menu.add("Browse " + bbcStation.name + " schedule", () -> {
                LocalDate date = BbcStation.pageDate(share.url);
                Bundle state = new Bundle();
                if (date != null) {
                    state.putLong("day", date.toEpochDay());
                }
                openSchedule(bbcStation, state);
            });
            // Stations are matched by live page, so the menu offers to view the existing station
            // or add it.
            RadarStore.Station matched = StationSearch.byPage(stations).get(bbcStation.live);
            if (matched != null) {
                menu.add("View " + matched.name, () -> reveal(matched.id, null));
            }
            else {
                menu.add("Add " + bbcStation.name, () -> {
                    RadarStore.Station item = bbcStation.station();
                    store.putStation(item);
                    stationSaved(item.id, "Station added");
                });
            }
        }
        // "Add show on" items for stations with the same host appear only with 6 or fewer stations
        // and when the link is not a station page.
        if (stations.size() <= 6 && bbcStation == null) {
            for (RadarStore.Station item : stations) {
                if (!item.live.isEmpty() && RadarLinks.host(item.live).equals(host)) {
                    menu.add("Add show on " + item.name, () -> forms.show(item, null, share.url));
                }
            }
        }
        if (bbcStation == null) {
            menu.add("Favourite show", () -> favouritePage(share.url));
        }
        menu.add("Add station", () -> forms.station(null, share.url, false));
        menu.add("Add show", () -> chooseStation(share.url));
        menu.add("Save track or episode", () -> forms.sharedPage(host, share.url));
        pendingShare = share;
        menu.show();
    }

/**
 * Three cases: a show already starred opens the favourites view; a show already on a station opens
 * the favourite form with its known name and station; any other link opens the form with a guessed
 * station name.
 */
private void favouritePage(String value) {
        String key = RadarLinks.showKey(value);
        if (showStars.containsKey(key)) {
            showFavourites();
            toast("Already in favourites");
            return;
        }
        for (RadarStore.Station item : stations) {
            for (RadarStore.Show show : item.shows) {
                if (RadarLinks.showKey(show.page).equals(key)) {
                    forms.favouriteShow(show.page, show.name, item.name);
                    return;
                }
            }
        }
        String host = RadarLinks.host(value);
        String station = "";
        // Only suggest a station name when exactly one station shares the host.
        for (RadarStore.Station item : stations) {
            if (!item.live.isEmpty() && RadarLinks.host(item.live).equals(host)) {
                if (!station.isEmpty()) {
                    station = "";
                    break;
                }
                station = item.name;
            }
        }
        // Show keys starting with "bbc:" always take this fixed station name, overriding the host
        // match.
        if (key.startsWith("bbc:")) {
            station = "BBC Sounds";
        }
        forms.favouriteShow(value, "", station);
    }

/**
 * Shows the station that was just saved, then toasts the status.
 */
void stationSaved(String id, String status) {
        reveal(id, null);
        toast(status);
    }

/**
 * Closes the finder, clears filters, opens this station as a full card and redraws from the top.
 * It then scrolls to the show header when a show is given and found, otherwise to the station.
 */
void reveal(String stationId, RadarStore.Show show) {
        dismissFinder();
        starredOnly = false;
        saved = false;
        openStation = stationId;
        expanded = "";
        render(0);
        View target = show == null ? null : root.findViewWithTag("show:" + show.id);
        if (target == null) {
            target = root.findViewWithTag("station:" + stationId);
        }
        scrollTo(target);
    }

/**
 * The scroll is posted so it runs after render's own posted scroll and after layout. It is skipped
 * if the page was rebuilt (scroll replaced) or the target left the window. The target's rect is
 * mapped into ScrollView coordinates and the view scrolls to 4dp above it, never below 0.
 */
private void scrollTo(View target) {
        if (target == null) {
            return;
        }
        ScrollView view = scroll;
        view.post(() -> {
            if (view != scroll || !target.isAttachedToWindow()) {
                return;
            }
            Rect bounds = new Rect();
            target.getDrawingRect(bounds);
            view.offsetDescendantRectToMyCoords(target, bounds);
            view.scrollTo(0, Math.max(0, bounds.top - activity.dp(4)));
        });
    }

/**
 * putFind returns the stored find; a different instance means a duplicate already existed. The
 * page switches to saved finds without storing the stations offset. Updates keep the current
 * offset, and new finds start at the top.
 */
void findSaved(RadarStore.Find item, boolean updated) {
        RadarStore.Find saved = store.putFind(item);
        this.saved = true;
        render(updated ? scroll.getScrollY() : 0);
        toast(saved != item ? "Already in Saved finds"
                : updated ? "Find updated" : "Saved on this phone");
    }

/**
 * False before the first load. A find counts as saved when the ids match, or when sameAs agrees
 * and the link is an unsigned track page or the artist and title match, ignoring case.
 */
boolean isSaved(RadarStore.Find item) {
        if (finds == null) {
            return false;
        }
        boolean page = RadarLinks.isUnsignedTrack(item.url);
        for (RadarStore.Find saved : finds) {
            if (item.id.equals(saved.id)) {
                return true;
            }
            if ((page || item.artist.equalsIgnoreCase(saved.artist)
                    && item.title.equalsIgnoreCase(saved.title))
                    && item.sameAs(saved)) {
                return true;
            }
        }
        return false;
    }

/**
 * The tracklist resumes only when it is on top, not when a picker covers it.
 */
void saveCredit(RadarStore.Find item) {
        run(() -> {
            quickSave(item);
            if (tracklist != null && picker == null) {
                tracklist.resume();
            }
        });
    }

/**
 * Saves without leaving the current section. The toast tells a duplicate from a live moment, from
 * an episode with no query, and from a track.
 */
void quickSave(RadarStore.Find item) {
        RadarStore.Find saved = store.putFind(item);
        render(scroll.getScrollY());
        toast(saved != item ? "Already in Saved finds"
                : item.live ? "Time saved for " + item.label + ". Add a clue in Saved finds."
                : item.query().isEmpty() ? "Episode saved in Saved finds" : "Track saved in Saved finds");
    }

/**
 * Cancels the previous toast so quick actions show only the latest message.
 */
void toast(String message) {
        if (feedback != null) {
            feedback.cancel();
        }
        feedback = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        feedback.show();
    }

/**
 * Argument and state exceptions from the task become a toast of their message; other exceptions
 * pass through.
 */
private void run(Runnable task) {
        try {
            task.run();
        }
        catch (IllegalArgumentException | IllegalStateException e) {
            toast(e.getMessage());
        }
    }

/**
 * Stored in choice so closeEditors can dismiss it; Remove runs the task through run.
 */
private void confirm(String title, String message, Runnable task) {
        choice = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, which) -> run(task))
                .show();
    }

/**
 * The spoken label adds the link's host, so two buttons with the same label can still be told
 * apart.
 */
Button external(String label, String subject, String value, boolean primary) {
        return action(label + " ↗", label + " · " + subject + " · " + RadarLinks.host(value),
                primary, () -> openPage(value));
    }

/**
 * RadarLinks.url prepares the value for parsing. The BROWSABLE category limits handlers to apps
 * that accept browsable links, and a missing or refused handler shows a toast instead.
 */
void openPage(String value) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RadarLinks.url(value)))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        }
        catch (ActivityNotFoundException | SecurityException | IllegalArgumentException e) {
            toast("No app could open this web page.");
        }
    }

/**
 * Minimum widths are cleared so weighted buttons can shrink to share a row; clicks go through run
 * so failures become toasts.
 */
Button action(String label, String accessibleName, boolean primary, Runnable action) {
        Button button = activity.button(label, primary);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextSize(14);
        button.setPadding(activity.dp(5), activity.dp(4), activity.dp(5), activity.dp(4));
        button.setContentDescription(accessibleName);
        button.setOnClickListener(view -> run(action));
        return button;
    }

/**
 * Tab-style toggle at least 48dp high; the active tab gets a lime label and a darker fill, and it
 * is marked selected for accessibility.
 */
TextView section(String label, boolean active, Runnable action) {
        TextView tab = activity.text(label, 14, active ? LIME : CREAM, true);
        tab.setGravity(Gravity.CENTER);
        tab.setMinHeight(activity.dp(48));
        tab.setSelected(active);
        tab.setBackground(activity.background(active ? 0xFF26341D : PANEL_LIGHT, 12));
        tab.setOnClickListener(view -> run(action));
        activity.touchFeedback(tab, 12);
        return tab;
    }

private ImageButton more(String accessibleName, Runnable action) {
        ImageButton button = activity.iconButton(R.drawable.ic_more, accessibleName, MUTED);
        button.setOnClickListener(view -> run(action));
        return button;
    }

LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

private LinearLayout panel() {
        LinearLayout value = column();
        value.setBackground(activity.background(PANEL, 18));
        value.setPadding(activity.dp(13), activity.dp(13), activity.dp(13), activity.dp(10));
        return value;
    }

/**
 * Zero width with weight 1 splits a row evenly among its weighted children, with 3dp side margins.
 */
LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(0, -2, 1);
        value.setMargins(activity.dp(3), 0, activity.dp(3), 0);
        return value;
    }

/**
 * Keeps labels and actions in parallel lists so the index from setItems selects the matching
 * action; menu.actions also tells suggestions whether anything was offered.
 */
private final class Menu {
        final String title;
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<Runnable> actions = new ArrayList<>();
        Menu(String title) { this.title = title; }
        Menu add(String label, Runnable action) {
            labels.add(label);
            actions.add(action);
            return this;
        }
        /**
         * Picking an item clears pendingShare before running its action, since the share has been
         * handled. The dismiss listener clears choice and pendingShare only while choice still
         * points to this dialog, so a confirmation opened by the action is still tracked.
         */
        void show() {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setItems(labels.toArray(new String[0]), (picked, which) -> {
                        pendingShare = null;
                        run(actions.get(which));
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            choice = dialog;
            dialog.setOnDismissListener(dismissed -> {
                if (choice == dialog) {
                    choice = null;
                    pendingShare = null;
                }
            });
        }
    }
}
