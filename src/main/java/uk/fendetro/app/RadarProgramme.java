/*
 * Drives one programme screen in one of two modes: a tracklist for a requested episode, or a paged
 * episode list for a series. The mode picks an NTS or BBC client. build creates the header, search
 * field and list, then calls load. load fetches asynchronously and hands the result to loaded,
 * which calls render. render rebuilds the row suppliers in RadarResults and the summary line from
 * the fetched data and the current query. snapshot writes the mode, offset, query and scroll
 * position into a Bundle, which restore and build read back.
 */
package uk.fendetro.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Supplier;

/** Owns one programme session: fetch, query, action state and restoration. */
final class RadarProgramme {
    private final MainActivity activity;
    private final RadarPage page;
    private final RadarStore.ShowLink series;
    private final RadioProgramme.Episode requested;
    private final RadioProgramme.Client client;
    /**
     * songs is true exactly when an episode was passed in, meaning tracklist mode. nts is true
     * when that episode has an NTS show, or when the series page parses as an NTS series.
     */
    private final boolean songs, nts;
    /**
     * Starts as the requested episode and is replaced by the episode carried in a successful
     * tracklist fetch, so titles can improve after loading.
     */
    private RadioProgramme.Episode episode;
    private final String provider;
    /**
     * Paging offset handed to client.episodes; only meaningful in series mode, and kept in the
     * snapshot.
     */
    private int offset;
    /**
     * True from the start of a fetch until its callback, so render shows a loading message instead
     * of "unavailable".
     */
    private boolean loading;
    /**
     * Null before the first fetch, after a failed fetch, and after a page change; render treats
     * null once loading is false as a failure.
     */
    private RadioProgramme.Episodes episodes;
    private RadioProgramme.Tracklist tracks;
    private TextView heading, subtitle, summary;
    private Button player;
    private RadarResults rows;

    RadarProgramme(MainActivity activity, RadarPage page, RadarStore.ShowLink series,
                   RadioProgramme.Episode requested) {
        this.activity = activity; this.page = page; this.series = series; this.requested = requested;
        episode = requested;
        songs = requested != null;
        // At least one of requested and series must be non-null, since the branch not taken by
        // songs dereferences the other.
        nts = songs ? !requested.ntsShow.isEmpty() : !NtsProgramme.series(series.page).isEmpty();
        client = nts ? new NtsProgramme() : new BbcProgrammeClient();
        provider = nts ? "NTS" : "BBC Sounds";
    }
    /**
     * The presence of "pid" selects tracklist mode. A missing "nts" string becomes empty, which
     * chooses the BBC client. Offset, query and scroll are left in the bundle for build to read.
     */
    static RadarProgramme restore(MainActivity activity, RadarPage page, Bundle b) {
        return b.containsKey("pid")
                ? new RadarProgramme(activity, page, null, new RadioProgramme.Episode(
                b.getString("pid"), b.getString("version"), b.getString("show"), b.getString("title"),
                b.getString("date"), b.getString("duration"), b.getString("nts", "")))
                : new RadarProgramme(activity, page, new RadarStore.ShowLink(b.getString("station"),
                b.getString("show"), b.getString("page"), false), null);
    }
    /**
     * Needs build to have run, because the query and scroll position come from rows. The version
     * comes from requested rather than episode, matching what restore passes back in.
     */
    Bundle snapshot() {
        Bundle b = new Bundle();
        if (songs) {
            b.putString("pid", episode.pid); b.putString("nts", episode.ntsShow);
            b.putString("version", requested.version); b.putString("show", episode.show);
            b.putString("title", episode.title); b.putString("date", episode.date);
            b.putString("duration", episode.duration);
        } else {
            b.putString("station", series.station); b.putString("show", series.name);
            b.putString("page", series.page); b.putInt("offset", offset);
        }
        b.putString("query", query());
        b.putInt("first", rows.list.getFirstVisiblePosition());
        b.putInt("top", rows.topOffset());
        return b;
    }
    /**
     * A null bundle means a fresh screen; getInt on missing keys yields 0, so offset and scroll
     * start at the top. rows must exist before load runs, because render reads the query and fills
     * rows.items.
     */
    View build(Bundle saved) {
        final Bundle b = saved == null ? new Bundle() : saved;
        offset = b.getInt("offset");
        LinearLayout root = page.column();
        root.setPadding(activity.dp(14), activity.dp(7), activity.dp(14), 0);
        LinearLayout top = activity.row();
        ImageButton back = activity.iconButton(R.drawable.ic_back, songs ? "Back from tracklist"
                : "Back from episodes", MainActivity.CREAM);
        back.setOnClickListener(v -> page.back()); top.addView(back);
        heading = activity.text("", 20, MainActivity.CREAM, true);
        heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(heading, page.weight());
        player = page.external(provider, songs ? episode.title : series.name,
                songs ? episode.player() : series.page, false);
        player.setTextColor(MainActivity.LIME); player.setTextSize(13);
        top.addView(player); root.addView(top);
        subtitle = activity.text("", 14, MainActivity.MUTED, false);
        subtitle.setMaxLines(2); subtitle.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(subtitle, activity.lp(-1, -2, 4, 2, 2, 9));
        // The change callback re-renders from the top on every edit, so the filter applies live.
        // done is null, so the search key only hides the keyboard.
        rows = new RadarResults(activity, page, songs ? "Track search" : "Episode search",
                b.getString("query", ""), () -> render(0, 0), null);
        rows.input.setHint(songs ? "Find an artist or track" : "Find an episode or date");
        root.addView(rows.field);
        summary = activity.text("", 13, MainActivity.LIME, true);
        summary.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(summary, activity.lp(-1, -2, 4, 9, 2, 9));
        root.addView(rows.list, new LinearLayout.LayoutParams(-1, 0, 1));
        load(b.getInt("first"), b.getInt("top")); return root;
    }
    /**
     * Cancels any pending fetch so a late callback does not render into a closed screen.
     */
    void close() { client.cancel(); rows.hideKeyboard(); }
    void hideKeyboard() { rows.hideKeyboard(); }
    /**
     * Rebuilds rows from the data already loaded without refetching, keeping the current scroll
     * position.
     */
    void resume() { render(rows.list.getFirstVisiblePosition(), rows.topOffset()); }
    /**
     * Renders the loading state immediately. The query is captured before the fetch so loaded can
     * tell whether the user typed meanwhile.
     */
    private void load(int first, int top) {
        loading = true; render(0, 0); String query = query();
        if (songs) client.tracks(requested, parsed -> {
            tracks = parsed; if (parsed != null) episode = parsed.episode; loaded(query, first, top);
        });
        else client.episodes(RadioProgramme.series(series), offset, parsed -> {
            episodes = parsed; loaded(query, first, top);
        });
    }
    private void loaded(String query, int first, int top) {
        // If the query changed during the fetch, the saved scroll position belongs to a different
        // filtered list, so rendering restarts at the top.
        loading = false; if (query.equals(query())) render(first, top); else render(0, 0);
    }
    private String query() { return rows.input.getText().toString().trim(); }
    /**
     * Clears and re-adds suppliers on every call; the adapter builds views lazily when the list
     * asks for them.
     */
    private void render(int first, int top) {
        rows.items.clear();
        String currentTitle = songs ? episode.title : series.name;
        // When the series is named exactly "BBC Sounds", the heading shows the first loaded
        // episode's show name instead.
        if (!songs && episodes != null && !episodes.rows.isEmpty() && "BBC Sounds".equals(series.name))
            currentTitle = episodes.rows.get(0).show;
        heading.setText(currentTitle);
        player.setContentDescription(provider + " · " + currentTitle + " · "
                + RadarLinks.host(songs ? episode.player() : series.page));
        subtitle.setText(RadioProgramme.join(songs ? episode.show : series.station,
                songs ? episode.detail() : "Episodes"));
        String message;
        if (loading) message = songs ? "Loading tracklist…" : "Loading episodes…";
        else if (songs ? tracks == null : episodes == null) {
            message = songs ? "Tracklist unavailable" : "Episodes unavailable";
            hint("Check your connection and try again, or open " + provider + ".");
            // Retry reloads at the current offset and scrolls to the top.
            rows.items.add((Supplier<View>) () -> page.action("Try again", "Retry " + provider + " programme", false,
                    () -> load(0, 0)));
            // After a failed episode fetch, episodes is null, so navigation can only add "Newer",
            // and only when off the first page.
            if (songs) source(); else if (offset > 0) navigation();
        } else message = songs ? trackRows() : episodeRows();
        // Skips setText when the text is unchanged, so the polite live region does not re-announce
        // the same summary on every keystroke.
        if (!message.contentEquals(summary.getText())) summary.setText(message);
        rows.display(first, top);
    }
    /**
     * Keeps episodes whose title plus detail match the query. count is taken before the hint and
     * navigation rows are added, so it counts episodes only. For example, 3 matches give "3
     * episodes  ·  Tap for tracklist", while 0 matches give "0 episodes".
     */
    private String episodeRows() {
        String query = query();
        for (RadioProgramme.Episode item : episodes.rows) if (StationSearch.matchesText(
                item.title + " " + item.detail(), query)) rows.items.add((Supplier<View>) () -> episodeRow(item));
        int count = rows.items.size();
        if (episodes.rows.isEmpty()) hint("No available episodes here. Check " + provider
                + " for other ways to listen.");
        else if (count == 0) hint("No matching episodes on this page. Try another date or title.");
        navigation();
        return count(count, "episode") + (count == 0 ? "" : "  ·  Tap for tracklist");
    }
    /**
     * "Newer" is inserted at index 0 and steps back one client page, clamped at zero: offset 10
     * with page size 20 goes to 0. "Older" jumps to episodes.next, and a negative next means there
     * is no older page.
     */
    private void navigation() {
        if (offset > 0) rows.items.add(0, (Supplier<View>) () -> page.action("‹ Newer episodes",
                "Newer episodes", false, () -> changePage(Math.max(0, offset - client.pageSize()))));
        if (episodes != null && episodes.next >= 0) rows.items.add((Supplier<View>) () -> page.action(
                "Older episodes ›", "Older episodes", false, () -> changePage(episodes.next)));
    }
    private void changePage(int newOffset) {
        // Clearing episodes means a failed fetch shows "unavailable" rather than rows from the
        // previous page.
        rows.hideKeyboard(); offset = newOffset; episodes = null; load(0, 0);
    }
    private View episodeRow(RadioProgramme.Episode item) {
        LinearLayout row = activity.row(); row.setBackground(activity.background(MainActivity.PANEL, 15));
        row.setPadding(activity.dp(10), activity.dp(12), activity.dp(12), activity.dp(12));
        row.setMinimumHeight(activity.dp(70));
        LinearLayout text = page.column();
        TextView title = activity.text(item.title, 17, MainActivity.CREAM, true); text.addView(title);
        if (!item.detail().isEmpty()) text.addView(activity.text(item.detail(), 14, MainActivity.MUTED, false),
                activity.lp(-1, -2, 0, 3, 0, 0));
        row.addView(text, page.weight());
        TextView open = activity.text("Tracks  ›", 14, MainActivity.LIME, true); row.addView(open);
        row.setContentDescription("Tracklist · " + RadioProgramme.join(item.title, item.detail()));
        // Hides the keyboard before handing the episode to page.openTracklist.
        row.setOnClickListener(v -> {
            rows.hideKeyboard(); page.openTracklist(item);
        });
        row.setFocusable(true); activity.touchFeedback(row, 15);
        return row;
    }
    /**
     * Keeps credits whose artist plus title match the query; total counts only those rows. An
     * empty tracklist offers to save the episode itself, built from its source and player link.
     * The suffix says whether timings come from the original broadcast.
     */
    private String trackRows() {
        String query = query();
        for (RadioProgramme.Credit item : tracks.rows) if (StationSearch.matchesText(
                item.artist + " " + item.title, query)) {
            rows.items.add((Supplier<View>) () -> creditRow(item)); }
        int total = rows.items.size();
        if (tracks.rows.isEmpty()) {
            hint("No music credits are listed here. Check " + provider + " for more information.");
            RadarStore.Find sourceFind = new RadarStore.Find(null, episode.source(), episode.player(),
                    "", "", "", "", System.currentTimeMillis(), false);
            if (page.isSaved(sourceFind)) hint("✓ Episode in Saved finds");
            else rows.items.add((Supplier<View>) () -> page.action("Save episode",
                    "Save this episode for later", false, () -> page.saveCredit(sourceFind)));
        } else if (total == 0) hint("No matches in this episode. Try another artist or track.");
        source();
        return count(total, "track") + (tracks.rows.isEmpty() ? "" : tracks.original
                ? "  ·  Original broadcast. Replay timings may differ." : "  ·  In broadcast order");
    }
    /**
     * Plural by count: 1 gives "1 track", while 0 and 2 give "0 tracks" and "2 tracks".
     */
    private static String count(int n, String noun) { return n + " " + noun + (n == 1 ? "" : "s"); }
    /**
     * Maps the credit to a Find through the tracklist, then shows the optional time offset and any
     * playlist it is already selected into. The save icon, label and click behaviour reflect the
     * saved state read when the row is built.
     */
    private View creditRow(RadioProgramme.Credit item) {
        RadarStore.Find found = tracks.find(item);
        LinearLayout row = activity.row(); row.setBackground(activity.background(MainActivity.PANEL, 15));
        row.setPadding(activity.dp(9), activity.dp(9), activity.dp(3), activity.dp(9));
        row.setMinimumHeight(activity.dp(75));
        LinearLayout text = page.column(); text.setGravity(android.view.Gravity.CENTER_VERTICAL);
        text.addView(activity.text(item.title, 16, MainActivity.CREAM, true));
        text.addView(activity.text(item.artist, 14, MainActivity.MUTED, false), activity.lp(-1, -2, 0, 2, 0, 0));
        if (!item.offset.isEmpty()) text.addView(activity.text(item.offset, 12, MainActivity.MUTED, false),
                activity.lp(-1, -2, 0, 3, 0, 0));
        RadarPlaylist.Selection selected = page.selection(found);
        if (selected != null) text.addView(activity.text("✓ " + selected.playlist, 13, MainActivity.LIME,
                true), activity.lp(-1, -2, 0, 3, 0, 0));
        row.addView(text, page.weight());
        Button playlist = page.playlistButton(found); playlist.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        row.addView(playlist);
        boolean saved = page.isSaved(found);
        String label = (saved ? "Saved in finds · " : "Save for later · ") + item.title
                + " by " + item.artist;
        ImageButton save = activity.iconButton(saved ? R.drawable.ic_bookmark_filled
                        : R.drawable.ic_bookmark, label, saved ? MainActivity.LIME : MainActivity.MUTED);
        save.setSelected(saved);
        save.setOnClickListener(v -> { if (saved) page.toast("Already in Saved finds");
        else page.saveCredit(found); }); row.addView(save); return row;
    }
    /**
     * Adds a plain text row at the current end of the list, so hints appear in the order they are
     * called.
     */
    private void hint(String value) { rows.items.add((Supplier<View>) () -> {
        TextView text = activity.text(value, 15, MainActivity.CREAM, false);
        text.setPadding(activity.dp(5), activity.dp(13), activity.dp(5), activity.dp(10)); return text; }); }
    /**
     * Appends a link to the episode's programme page, labelled by provider; used only in tracklist
     * mode.
     */
    private void source() {
        rows.items.add((Supplier<View>) () -> page.external(nts ? "NTS episode" : "BBC programme page", episode.title,
                episode.programme(), false));
    }
}
