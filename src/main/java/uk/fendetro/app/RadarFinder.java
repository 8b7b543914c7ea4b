/*
 * Runs a finder screen for adding radio stations or browsing shows, in four modes: saved stations,
 * BBC Sounds, an online Radio Browser search, and BBC show schedules. build restores state from a
 * Bundle, lays out a header, search field, tab and filter rows and a list, then renders. Each
 * render clears the row list, queues one view factory per row for the current mode and hands them
 * to display. Shared state includes the saved-station map from the store, online results and a
 * busy flag set by the asynchronous directory search, and a closed flag that stops later renders.
 * snapshot writes the same keys build reads, so build must run first.
 */
package uk.fendetro.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

final class RadarFinder {
    /**
     * Mode codes are stored under the "mode" key; a missing key falls back to ALL.
     */
    private static final int ALL = 0, BBC = 1, NET = 2, SHOWS = 3;

    private final MainActivity activity;
    private final RadarPage page;
    private final RadarStore store;
    private final RadarForms forms;
    private final StationDirectory directory = new StationDirectory();
    /**
     * stations is reloaded from the store by refresh. online holds the last Radio Browser results
     * and is empty until a search completes or after resetInternet.
     */
    private List<RadarStore.Station> stations, online = Collections.emptyList();
    /**
     * Lookup of saved stations built by StationSearch.byPage, used to mark rows as already added
     * instead of offering Add.
     */
    private Map<String, RadarStore.Station> saved;
    private String forShow, lastAdded = "", message = "";
    /**
     * busy is true while a directory search is pending; closed makes render and the search
     * callback return early; allSchedules expands the capped schedule lists in show mode.
     */
    private int mode; private BbcStation.Region region; private boolean genre, ukOnly, busy, closed, allSchedules;
    private ListView list; private EditText input; private RadarResults rows; private LinearLayout tabs, filters;

    RadarFinder(MainActivity activity, RadarPage page, RadarStore store, RadarForms forms) {
        this.activity = activity; this.page = page; this.store = store; this.forms = forms;
    }

    /**
     * These factory bundles are passed to build; the forShow bundle has no mode, so build uses ALL
     * with tabs hidden.
     */
    static Bundle bbc() { Bundle b = new Bundle(); b.putInt("mode", BBC); return b; }
    static Bundle shows() { Bundle b = new Bundle(); b.putInt("mode", SHOWS); return b; }
    static Bundle forShow(String show) { Bundle b = new Bundle(); b.putString("forShow", show); return b; }
    String lastAdded() { return lastAdded; }

    /**
     * Reads input and list, so it only works after build. region is saved by enum name, which
     * build restores with valueOf.
     */
    Bundle snapshot() {
        Bundle b = new Bundle();
        b.putInt("mode", mode);
        b.putString("input", text());
        if (region != null) b.putString("region", region.name());
        if (forShow != null) b.putString("forShow", forShow);
        b.putString("lastAdded", lastAdded); b.putBoolean("allSchedules", allSchedules);
        b.putBoolean("genre", genre); b.putBoolean("uk", ukOnly);
        b.putInt("first", list.getFirstVisiblePosition());
        return b;
    }

    /**
     * refresh runs first so saved and stations are ready before any row is rendered. A null bundle
     * is treated as empty, giving ALL mode, no region and an empty lastAdded.
     */
    View build(Bundle state) {
        refresh();
        if (state == null) state = new Bundle();
        mode = state.getInt("mode", ALL);
        if (state.containsKey("region")) region = BbcStation.Region.valueOf(state.getString("region"));
        forShow = state.getString("forShow");
        lastAdded = state.getString("lastAdded", "");
        allSchedules = state.getBoolean("allSchedules");
        genre = state.getBoolean("genre"); ukOnly = state.getBoolean("uk");

        LinearLayout root = page.column();
        root.setPadding(activity.dp(15), activity.dp(7), activity.dp(15), 0);
        LinearLayout header = activity.row();
        ImageButton back = activity.iconButton(R.drawable.ic_back, "Back to Music Radar", MainActivity.CREAM);
        back.setOnClickListener(x -> page.finishFinder());
        header.addView(back);
        // Title choice: show mode first, then plain station finding, otherwise choosing a station
        // for the show in forShow.
        header.addView(activity.text(mode == SHOWS ? "Find shows" : forShow == null ? "Find stations" : "Choose a station", 23, MainActivity.CREAM, true), page.weight());
        Button done = page.action("Done", "Finish finding stations", false, page::finishFinder);
        done.setTextColor(MainActivity.LIME);
        done.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        // Show mode gets a Favourites button, plain station finding gets Done, and choosing for a
        // show gets neither.
        if (mode == SHOWS) {
            Button favourites = page.action("★ Favourites", "View show favourites", false, page::showFavourites);
            favourites.setTextColor(MainActivity.LIME);
            header.addView(favourites);
        } else if (forShow == null) header.addView(done);
        root.addView(header);

        // Editing the text drops online results so a list from an older query is not shown under
        // new text. Submitting queries online only in NET mode; elsewhere it just closes the
        // keyboard.
        rows = new RadarResults(activity, page, mode == SHOWS ? "Show search" : "Station search",
                state.getString("input", ""), () -> { resetInternet(); render(false); },
                () -> { if (mode == NET) queryInternet(); else hideKeyboard(); });
        input = rows.input; list = rows.list;
        root.addView(rows.field, activity.lp(-1, -2, 0, 7, 0, 8));
        tabs = activity.row(); filters = activity.row();
        root.addView(tabs, activity.lp(-1, -2, 0, 0, 0, 7));
        root.addView(filters, activity.lp(-1, -2, 0, 0, 0, 6));
        // Zero height with weight 1 lets the list take the space left below the fixed rows.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        controls();
        render(false);
        // Scroll position is not restored in NET mode because its rows depend on online results,
        // which the bundle does not carry.
        if (mode != NET && state.getInt("first", 0) > 0) list.setSelection(state.getInt("first"));
        return root;
    }

    /**
     * closed is set before cancelling so a search callback arriving late does nothing.
     */
    void close() { closed = true; directory.cancel(); hideKeyboard(); }
    private void hideKeyboard() { rows.hideKeyboard(); }
    /**
     * Re-renders with the current scroll position kept, used when returning to the screen or after
     * a favourite changes.
     */
    void resume() { render(true); }
    /**
     * Reloads stations and rebuilds the saved map; must run after the store changes so rows flip
     * to "✓ Added".
     */
    private void refresh() { saved = StationSearch.byPage(stations = store.stations()); }
    private String text() { return input.getText().toString().trim(); }

    /**
     * Cancels any pending search and clears its results, busy flag and status message.
     */
    private void resetInternet() { directory.cancel(); busy = false; online = Collections.emptyList(); message = ""; }
    /**
     * Clears the region so a BBC filter does not carry into another tab or back into BBC later.
     */
    private void switchMode(int next) { hideKeyboard(); resetInternet(); mode = next; region = null; controls(); render(false); }
    /**
     * Rebuilds the tabs and filters from the current mode and flags. Show mode hides both rows;
     * forShow hides the tabs and returns before any option is added.
     */
    private void controls() {
        tabs.removeAllViews(); filters.removeAllViews();
        if (mode == SHOWS) {
            input.setHint("Show or station, e.g. 1Xtra");
            tabs.setVisibility(View.GONE); filters.setVisibility(View.GONE);
            return;
        }
        tabs.setVisibility(forShow == null ? View.VISIBLE : View.GONE);
        filters.setVisibility(mode == ALL ? View.GONE : View.VISIBLE);
        input.setHint(mode == NET ? (genre ? "Genre, e.g. UK garage" : "Station name, e.g. Jazz FM") : mode == BBC ? "BBC station or place" : "Station, show or genre");
        if (forShow != null) return;
        option(tabs, "All", mode == ALL, () -> switchMode(ALL));
        option(tabs, "BBC Sounds", mode == BBC, () -> switchMode(BBC));
        option(tabs, "Internet", mode == NET, () -> switchMode(NET));
        // Tapping the selected region again clears it, so the list goes back to all regions.
        if (mode == BBC) for (BbcStation.Region r : BbcStation.Region.values())
            option(filters, r.title, region == r, () -> { region = region == r ? null : r; controls(); render(false); });
        if (mode == NET) {
            option(filters, "Name", !genre, () -> changeFilter(false, ukOnly));
            option(filters, "Genre", genre, () -> changeFilter(true, ukOnly));
            option(filters, ukOnly ? "✓ UK only" : "UK only", ukOnly, () -> changeFilter(genre, !ukOnly));
        }
    }

    /**
     * Results from the old filter no longer apply, so they are discarded before the flags change.
     */
    private void changeFilter(boolean newGenre, boolean newUk) { resetInternet(); genre = newGenre; ukOnly = newUk; controls(); render(false); }

    /**
     * Styling depends on which container is passed, checked by identity: filter chips get smaller
     * text and a tinted background when selected.
     */
    private void option(LinearLayout row, String name, boolean selected, Runnable action) {
        TextView item = page.section(name, selected, action);
        item.setContentDescription((row == tabs ? "Search in " : "Filter by ") + name);
        if (row == filters) { item.setTextSize(13); item.setMinHeight(activity.dp(46));
            item.setBackground(activity.background(selected ? 0xff243419 : 0xff181918, 12)); }
        row.addView(item, page.weight());
    }

    /**
     * With stablePosition the first visible row and its top offset are kept; otherwise the list
     * goes back to the top. Rows are queued as factories and only built inside display.
     */
    private void render(boolean stablePosition) {
        if (closed) return;
        int first = stablePosition ? list.getFirstVisiblePosition() : 0;
        int top = stablePosition ? rows.topOffset() : 0;
        String filter = text(); rows.items.clear();
        if (mode == SHOWS) showRows(filter);
        else if (mode == NET) internetRows(filter);
        else if (mode == BBC) bbcRows(filter, true);
        else localRows(filter);
        rows.display(first, top);
    }

    /**
     * Section order: matching favourites when typing outside forShow, a new-station action in
     * forShow, online search shortcuts for two or more characters that are not a URL, the
     * saved-station matches, then unsaved BBC matches or a Discover link.
     */
    private void localRows(String filter) {
        List<StationSearch.Match> found = StationSearch.mine(stations, filter);
        if (forShow == null && !filter.isEmpty()) favouriteRows(filter);
        if (forShow != null) rows.items.add(() -> page.action("＋ New station and show",
                "New station and show", false, () -> forms.station(null, forShow, true)));
        if (filter.length() >= 2 && forShow == null && !filter.contains("://")) {
            label("Search Radio Browser online");
            rows.items.add(() -> { LinearLayout r = activity.row();
                r.addView(page.section("By station name", false, () -> quickSearch(false)), page.weight());
                r.addView(page.section("By genre", false, () -> quickSearch(true)), page.weight());
                return r; });
        }
        label("Your stations · " + found.size());
        if (found.isEmpty()) hint("No saved station or show matches.");
        for (StationSearch.Match item : found) {
            RadarStore.Station station = item.station;
            // Detail falls back in order: the matched show, the station's first show, the note, or
            // the live URL's host when the note is empty.
            String detail = item.show != null ? item.show.name : !station.shows.isEmpty() ? station.shows.get(0).name : station.note.isEmpty() ? RadarLinks.host(station.live) : station.note;
            rows.items.add(() -> row(station.name, detail, "View " + station.name + " · " + detail, () -> {
                // When choosing for a show, the tap attaches forShow to this station; otherwise it
                // reveals the station on the main page.
                if (forShow != null) { hideKeyboard(); page.addShow(station, forShow); } else page.reveal(station.id, item.show); }, null));
        }
        if (forShow != null) return;
        // With text typed, unsaved BBC matches follow, capped at five, and Discover is skipped.
        if (!filter.isEmpty()) { bbcRows(filter, false); return; }
        label("Discover more");
        rows.items.add(() -> row("BBC Sounds", BbcStation.ALL.size() + " stations · UK, nations and local", "Browse BBC Sounds", () -> switchMode(BBC), null));
    }

    /**
     * The heading is added once, and only if at least one favourite's name or station matches.
     */
    private void favouriteRows(String filter) {
        boolean shown = false;
        for (RadarStore.ShowLink favourite : page.favouriteShows().values()) {
            if (!StationSearch.matchesText(favourite.name + " " + favourite.station, filter)) continue;
            if (!shown) { label("Favourite shows"); shown = true; }
            rows.items.add(() -> page.showRow(favourite, this::resume));
        }
    }

    /**
     * Show mode lists favourites, BBC schedules, a week-long search on saved BBC stations, saved
     * shows, station schedule websites and a web search, in that order.
     */
    private void showRows(String filter) {
        if (!filter.isEmpty()) favouriteRows(filter);
        List<BbcStation> schedules = StationSearch.bbc(filter, null);
        // Saved stations first, then 1Xtra and 6 Music when nothing is typed
        schedules.sort(Comparator.comparingInt(station -> saved.containsKey(station.live) ? 0 : filter.isEmpty()
                && (station.code.equals("bbc_1xtra") || station.code.equals("bbc_6music")) ? 1 : 2));
        if (!schedules.isEmpty()) {
            label("BBC schedules");
            // Cap is 3 with no text and 5 with text; for example 12 schedules with no text give 3
            // rows plus "All 12 BBC schedules".
            int home = filter.isEmpty() ? 3 : 5;
            int shown = allSchedules ? schedules.size() : Math.min(schedules.size(), home);
            for (int index = 0; index < shown; index += 1) {
                BbcStation station = schedules.get(index);
                rows.items.add(() -> row(station.name, saved.containsKey(station.live) ? "On Radar · Browse shows"
                        : station.region.title + " · Browse shows", "Browse schedule · " + station.name,
                    () -> { hideKeyboard(); page.openSchedule(station, null); }, null));
            }
            if (schedules.size() > home) rows.items.add(() -> page.action(allSchedules ? "Show fewer" :
                    "All " + schedules.size() + " BBC schedules", allSchedules ? "Show fewer schedules" :
                    "Show all BBC schedules", false, () -> { allSchedules = !allSchedules; hideKeyboard(); render(false); }));
        }
        // With no text, favourites come after the schedules; with text they were already placed at
        // the top.
        if (filter.isEmpty()) favouriteRows(filter);
        else if (schedules.isEmpty() && !filter.contains("://")) {
            List<BbcStation> added = new ArrayList<>();
            for (BbcStation available : BbcStation.ALL) if (saved.containsKey(available.live)) added.add(available);
            if (!added.isEmpty()) {
                label("Search 7 days on a station");
                // Shares allSchedules with the schedule list, so one toggle expands or shrinks
                // both.
                int shown = allSchedules ? added.size() : Math.min(added.size(), 3);
                for (int index = 0; index < shown; index += 1) {
                    BbcStation station = added.get(index);
                    rows.items.add(() -> row(station.name, "Search for “" + filter + "”",
                        "Search 7 days · " + station.name, () -> {
                            // The week and query keys ask openSchedule for a seven-day search for
                            // the typed text.
                            hideKeyboard(); Bundle weekly = new Bundle(); weekly.putBoolean("week", true);
                            weekly.putString("query", filter); page.openSchedule(station, weekly); }, null));
                }
                if (added.size() > 3) rows.items.add(() -> page.action(allSchedules ? "Show fewer" : "More stations", "Choose more stations", false,
                    () -> { allSchedules = !allSchedules; render(false); }));
            }
        }
        int shows = 0;
        Map<String, RadarStore.ShowLink> favourites = page.favouriteShows();
        for (RadarStore.Station station : stations) for (RadarStore.Show show : station.shows)
            if (StationSearch.matchesText(show.name + " " + station.name, filter) && (favourites.isEmpty() || !favourites.containsKey(RadarLinks.showKey(show.page)))) {
                // shows and sites act only as flags so each heading appears once.
                if (shows == 0) { label("Shows on Radar"); shows = 1; }
                rows.items.add(() -> page.showRow(new RadarStore.ShowLink(station, show), this::resume));
            }
        int sites = 0;
        for (RadarStore.Station station : stations) {
            // Only stations whose live URL maps to a non-empty schedule page are listed.
            String schedule = RadarCatalogue.schedulePage(station.live);
            if (!schedule.isEmpty() && StationSearch.matchesText(station.name, filter)) {
                if (sites == 0) { label("Station websites"); sites = 1; }
                rows.items.add(() -> row(station.name, "Schedule ↗", "Open schedule · " + station.name, () -> open(schedule), null));
            }
        }
        // The check covers every row added so far, headings and hints included, so the hint
        // appears only when no section produced anything.
        if (rows.items.isEmpty()) hint("No match on Radar. Search for the station, then browse its schedule.");
        if (filter.length() >= 2 && !filter.contains("://")) {
            // HttpUrl encodes the query; for example "jazz" becomes q = "jazz radio show catch up
            // official site".
            String web = new HttpUrl.Builder().scheme("https").host("www.google.com")
                .addPathSegment("search").addQueryParameter("q", filter + " radio show catch up official site").build().toString();
            rows.items.add(() -> page.external("Search Google for shows", filter, web, false));
        }
        hint("Open a BBC schedule to search by presenter. On another website, share a show page to Blackbird Radio Club and choose Favourite show.");
    }

    /**
     * loaded is true for the BBC tab itself. It is false when suggesting inside the saved-station
     * list: saved stations are dropped, and nothing is shown if none remain.
     */
    private void bbcRows(String filter, boolean loaded) {
        List<BbcStation> found = StationSearch.bbc(filter, region);
        if (!loaded) found.removeIf(station -> saved.containsKey(station.live));
        if (found.isEmpty() && !loaded) return;
        label("BBC Sounds · " + found.size());
        if (found.isEmpty()) hint(region == null ? "No BBC match. Try a place or station name." :
                "No match in this group. Tap the selected group to see all regions.");
        // Suggestions are capped at five; for example 8 unsaved matches give 5 rows plus a button
        // that switches to the BBC tab.
        int shown = loaded ? found.size() : Math.min(5, found.size());
        for (int index = 0; index < shown; index += 1) { BbcStation station = found.get(index);
            rows.items.add(() -> bbcRow(station)); }
        if (shown < found.size())
            rows.items.add(() -> page.action("See all BBC matches", "See all BBC matches", false,
                () -> switchMode(BBC)));
        if (loaded) rows.items.add(() -> page.external("BBC station guide", "BBC Sounds",
            "https://www.bbc.co.uk/sounds/stations", false));
    }

    /**
     * Adding stores the converted station, records its id as lastAdded, refreshes saved so the row
     * turns into "✓ Added", and keeps the scroll position.
     */
    private View bbcRow(BbcStation station) {
        RadarStore.Station existing = saved.get(station.live);
        Button action = existing != null ? page.action("✓ Added", "View saved " + station.name, false,
            () -> page.reveal(existing.id, null)) : page.action("＋ Add", "Add " + station.name, true, () -> {
                RadarStore.Station added = station.station(); store.putStation(added);
                lastAdded = added.id; refresh(); hideKeyboard(); render(true); page.toast(station.name + " added"); });
        return row(station.name, station.region.title + " · BBC Sounds ↗", "Preview " + station.name,
                () -> open(station.live), action);
    }

    /**
     * genre is set before switchMode so controls draws the right hint and filter, then the current
     * text is searched at once.
     */
    private void quickSearch(boolean byGenre) { genre = byGenre; switchMode(NET); queryInternet(); }

    /**
     * Results arrive in the callback, which ignores them after close, clears busy and sets a
     * status message. If search rejects the input with IllegalArgumentException, busy stays false
     * and the exception message is shown. The final render shows the "Searching…" state.
     */
    private void queryInternet() {
        hideKeyboard(); resetInternet();
        try {
            directory.search(text(), genre, ukOnly, (found, failed) -> { if (closed) return; busy = false;
                    online = found; message = failed ? "Radio Browser is unavailable. Retry or search the web."
                            : found.isEmpty() ? "No compatible station pages found. Try another name or genre."
                            : found.size() + (found.size() == 1 ? " station page" : " station pages");
                    render(false); });
            busy = true;
        } catch (IllegalArgumentException e) { message = e.getMessage(); }
        render(false);
    }

    private void internetRows(String filter) {
        // The button is disabled while busy so a second search cannot start over a pending one.
        rows.items.add(() -> { Button query = page.action(busy ? "Searching…" : "Search online",
                "Search online", true, this::queryInternet); query.setEnabled(!busy); return query; });
        if (!message.isEmpty()) label(message);
        if (online.isEmpty()) { hint("Search sends your terms to Radio Browser. Tap a result to check the station’s website before adding it.");
            if (filter.isEmpty()) {
                label("Try a search"); rows.items.add(() -> example("UK garage", true));
                rows.items.add(() -> example("Jazz FM", false)); rows.items.add(() -> example("Reggae", true)); }
        } else {
            hint("Radio Browser · Tap the name to check the website.");
            // Duplicates are found by the station key of the live URL; new ones open a review form
            // rather than being saved directly.
            for (RadarStore.Station station : online) rows.items.add(() -> { RadarStore.Station duplicate =
                saved.get(RadarLinks.stationKey(station.live)); Button action = duplicate != null
                    ? page.action("✓ Added", "View saved " + duplicate.name, false,
                        () -> page.reveal(duplicate.id, null))
                    : page.action("＋ Add", "Review " + station.name, true, () -> { hideKeyboard();
                        forms.stationSuggestion(station); });
                return row(station.name, RadarLinks.host(station.live) + " ↗" +
                    (station.note.isEmpty() ? "" : " · " + station.note), "Preview " + station.name +
                    " · " + RadarLinks.host(station.live), () -> open(station.live), action); });
        }
        // A web search fallback is offered only when no search is pending and the text has two or
        // more characters and is not a URL.
        if (!busy && filter.length() >= 2 && !filter.contains("://")) {
            rows.items.add(() -> page.external("Search Google instead", filter,
                    StationDirectory.webSearch(filter, ukOnly), false));
            hint("Found the right page? Share it to Blackbird Radio Club and choose Add station.");
        }
    }

    /**
     * Applying an example first switches the filter, which clears earlier results, then fills the
     * field with the cursor at the end.
     */
    private View example(String value, boolean genreSearch) { return row(value, genreSearch ? "Genre" :
            "Station name", "Use example " + value, () -> { changeFilter(genreSearch, ukOnly);
            input.setText(value); input.setSelection(value.length()); }, null); }
    private void open(String url) { hideKeyboard(); page.openPage(url); }

    /**
     * With no trailing button, a chevron is shown and the whole row is clickable; with one, only
     * the text column opens the action and the button handles its own tap.
     */
    private View row(String title, String detail, String contentDescription, Runnable action, Button trailing) {
        LinearLayout row = activity.row(); row.setBackground(activity.background(MainActivity.PANEL, 14));
        row.setPadding(activity.dp(10), activity.dp(7), activity.dp(9), activity.dp(7));
        // Gravity 16 centres the text column vertically.
        LinearLayout text = page.column(); text.setMinimumHeight(activity.dp(57)); text.setGravity(16);
        TextView heading = activity.text(title, 16, MainActivity.CREAM, true); heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END); text.addView(heading);
        TextView extra = activity.text(detail, 13, MainActivity.MUTED, false);
        extra.setEllipsize(TextUtils.TruncateAt.END); extra.setMaxLines(2);
        text.addView(extra, activity.lp(-1, -2, 0, 2, 0, 0)); text.setContentDescription(contentDescription);
        text.setFocusable(true); text.setOnClickListener(x -> action.run()); activity.touchFeedback(text, 10); row.addView(text, page.weight());
        if (trailing == null) { TextView chevron = activity.text("›", 24, MainActivity.LIME, true);
            // The chevron is hidden from accessibility because the text column already carries the
            // description.
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(chevron, activity.lp(-2, -2, 5, 0, 6, 0)); row.setOnClickListener(x -> action.run()); return row; }
        trailing.setPadding(activity.dp(13), activity.dp(4), activity.dp(13), activity.dp(4));
        row.addView(trailing); return row;
    }

    /**
     * Headings use a polite live region so screen readers announce changes such as the online
     * result count.
     */
    private void label(String text) { rows.items.add(() -> { TextView view = activity.text(text, 15, MainActivity.LIME, true);
        view.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(4));
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); return view; }); }
    /**
     * Hints are plain muted text with no action.
     */
    private void hint(String text) { rows.items.add(() -> { TextView view = activity.text(text, 14,
        MainActivity.MUTED, false); view.setPadding(activity.dp(5), activity.dp(6), activity.dp(5), activity.dp(6)); return view; }); }
}
