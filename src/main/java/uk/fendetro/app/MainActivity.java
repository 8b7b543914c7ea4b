/*
 * Builds every screen of the app in code, inside one content column that sits above a mini player
 * and a four-button navigation row. Pages swap by clearing that column and filling it again.
 * Network work for search, creator and suggestion pages runs through fetch on a single background
 * thread, and its results are drawn back on the main thread. Playback goes through a
 * MediaController that is connected in onStart and dropped in onStop, so every playback action
 * first checks it for null. The Music Radar page is one RadarPage kept across visits: it is
 * detached when another page opens and snapshotted for recreation only while it is showing.
 */
package uk.fendetro.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The one activity: Home, Search, Library, Queue, Music Radar and the mini player. */
public final class MainActivity extends Activity {
    /**
     * Shared ARGB colours, package-visible so other classes in this package can read them, unlike
     * BACKGROUND.
     */
    static final int CREAM = 0xfff4ebd0, LIME = 0xffd7ff3a, MUTED = 0xffa3a08f, PANEL = 0xff1c1f1a, PANEL_LIGHT = 0xff2a2e26;
    private static final int BACKGROUND = 0xff10130f;
    /**
     * One worker thread, also handed to RadarPage, so fetches run one after another in submission
     * order and a slow request delays the next.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 60 seconds while started, but only refreshes the radar's schedule time
     * when the radar page is on screen; onStart posts it and onStop removes it.
     */
    private final Runnable minute = new Runnable() { public void run() { if (radar != null && showingRadar) radar.updateScheduleTime(); main.postDelayed(this, 60_000); } };
    private ListeningStore listening; private PlaylistStore playlists; private ArtworkLoader artwork;
    /**
     * radarState holds a snapshot from a recreated activity until showRadar applies it once.
     */
    private RadarPage radar; private boolean showingRadar; private Bundle radarState;
    private LinearLayout content; private TextView nowPlaying; private ImageButton playPause; private ImageView nowArt;
    private ListenableFuture<MediaController> controllerFuture; private MediaController controller;
    /**
     * The rules of the last search run; showSearch reopens the Search page with them.
     */
    private YouTubeRepository.Rules rules = new YouTubeRepository.Rules(false, "", "");
    /**
     * Assigned only by showHome, so any code that writes to it must have shown Home first.
     */
    private TextView status;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The stores must exist before showHome runs, because showHome lists tiles from
        // ListeningStore.
        listening = new ListeningStore(this); playlists = new PlaylistStore(this); artwork = new ArtworkLoader(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BACKGROUND);
        root.setPadding(dp(12), dp(12), dp(12), dp(6));
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the content column take all the height that the mini player
        // and nav row leave.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(miniPlayer(), lp(-1, -2, 0, 6, 0, 4));
        LinearLayout nav = row();
        nav.addView(navButton(R.drawable.ic_nav_home, "Home", this::showHome), weighted());
        nav.addView(navButton(R.drawable.ic_nav_search, "Search", this::showSearch), weighted());
        nav.addView(navButton(R.drawable.ic_nav_library, "Library", this::showLibrary), weighted());
        nav.addView(navButton(R.drawable.ic_nav_queue, "Queue", this::showQueue), weighted());
        root.addView(nav);
        setContentView(root);
        // A saved radar bundle means the radar was showing when the activity was recreated, so the
        // radar reopens instead of Home.
        radarState = saved == null ? null : saved.getBundle("radar");
        if (radarState != null) showRadar(false); else showHome();
        // Handles a share that launched the activity; shares sent to a running activity arrive
        // through onNewIntent.
        handleShare(getIntent());
    }

    @Override protected void onStart() {
        super.onStart();
        // The controller connects asynchronously to PlaybackService; until the future completes,
        // controller stays null and the playback controls do nothing.
        controllerFuture = new MediaController.Builder(this, new SessionToken(this, new ComponentName(this, PlaybackService.class))).buildAsync();
        controllerFuture.addListener(() -> {
            // If connecting fails, controller stays null and the mini player keeps its
            // placeholder.
            try { controller = controllerFuture.get(); } catch (Exception e) { return; }
            // Any batch of player events refreshes the mini player's title, artwork and play/pause
            // icon.
            controller.addListener(new Player.Listener() { @Override public void onEvents(Player player, Player.Events events) { updateMiniPlayer(); } });
            updateMiniPlayer();
        }, getMainExecutor());
        // The first minute tick is a minute away; onStop removes it, so it never runs while the
        // activity is stopped.
        main.postDelayed(minute, 60_000);
    }

    @Override protected void onStop() {
        main.removeCallbacks(minute);
        // Releasing the future also releases a connected controller. Both fields are cleared so no
        // stale reference is used, and the next onStart builds a fresh controller.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        controller = null; controllerFuture = null;
        super.onStop();
    }

    /**
     * setIntent keeps getIntent pointing at the newest intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleShare(intent); }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saved only while the radar is on screen; onCreate uses the bundle's presence to decide
        // whether to reopen the radar.
        if (radar != null && showingRadar) out.putBundle("radar", radar.snapshot());
    }

    @Override public void onBackPressed() {
        // radar is non-null whenever showingRadar is true, because showRadar creates it before
        // setting the flag. A true result from back() means the radar handled the press itself.
        if (showingRadar && radar.back()) return;
        // Back from the radar goes to Home rather than closing the activity; every other page
        // falls through to the default behaviour.
        if (showingRadar) { showHome(); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // A null token removes every pending callback and message on this handler, the minute tick
        // included.
        main.removeCallbacksAndMessages(null);
        if (radar != null) radar.destroy();
        // shutdownNow interrupts a running fetch and drops any queued ones.
        artwork.close(); executor.shutdownNow();
        super.onDestroy();
    }

    private void handleShare(Intent intent) {
        // Only plain-text ACTION_SEND shares are handled; any other intent is ignored.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) return;
        RadarLinks.Share share = RadarLinks.share(intent.getStringExtra(Intent.EXTRA_TEXT));
        // showHome runs first because it creates the status view this line writes to.
        if (share == null) { showHome(); status.setText("No link that Music Radar can open."); return; }
        showRadar(false); radar.receive(share);
    }

    private void leaveRadar() {
        // Editors are closed and the radar is detached, but the instance stays in radar, so the
        // next showRadar reuses it with its state.
        if (radar != null && showingRadar) { radar.closeEditors(); radar.detach(); }
        // Every page builder calls this first, which empties the content column.
        showingRadar = false; content.removeAllViews();
    }

    void showHome() {
        leaveRadar();
        content.addView(text("BRC", 28, CREAM, true));
        status = text("", 14, 0xffffaf99, false); content.addView(status);
        Button radarEntry = button("Music Radar", true); radarEntry.setOnClickListener(v -> showRadar(false));
        content.addView(radarEntry, lp(-1, -2, 0, 8, 0, 8));
        content.addView(text("Explore", 18, LIME, true));
        LinearLayout tiles = new LinearLayout(this); tiles.setOrientation(LinearLayout.VERTICAL);
        EditText title = inputField("Tile title", ""), query = inputField("Tile search", "");
        CheckBox music = musicOnly(false);
        Button add = button("Add tile", true);
        add.setOnClickListener(v -> {
            // The id is a slug of the title. For example, "Late Night Jazz!" becomes
            // "late-night-jazz": each run of other characters turns into one dash, and leading or
            // trailing dashes are removed.
            String name = title.getText().toString().trim(), id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
            // The mask keeps each channel's added part at most 0x3f, so 0x20 plus it stays between
            // 0x20 and 0x5f with no carry into the next channel, and alpha stays 0xff. Whatever
            // putTile refuses with IllegalArgumentException shows in status and leaves the fields
            // as typed.
            try { listening.putTile(new ListeningStore.ExploreTile(id, name, query.getText().toString().trim(), music.isChecked(), 0xff202020 + (id.hashCode() & 0x3f3f3f))); }
            catch (IllegalArgumentException refused) { status.setText(refused.getMessage()); return; }
            // The fields clear only after a successful put.
            status.setText(""); title.setText(""); query.setText(""); fillTiles(tiles);
        });
        Button reset = button("Reset tiles", false); reset.setOnClickListener(v -> { listening.resetTiles(); fillTiles(tiles); });
        LinearLayout fields = row(); fields.addView(title, weighted()); fields.addView(query, weighted());
        LinearLayout actions = row(); actions.addView(music, weighted()); actions.addView(add); actions.addView(reset, lp(-2, -2, 6, 0, 0, 0));
        content.addView(fields); content.addView(actions);
        fillTiles(tiles);
        content.addView(scroll(tiles), new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private void fillTiles(LinearLayout tiles) {
        tiles.removeAllViews();
        // Each move or remove writes to the store and then rebuilds the whole list, so rows never
        // keep stale positions.
        for (ListeningStore.ExploreTile tile : listening.listTiles()) {
            LinearLayout row = row(); row.setBackground(background(tile.color, 12));
            TextView view = text(tile.title, 17, CREAM, true);
            view.setPadding(dp(14), dp(14), dp(14), dp(14)); touchFeedback(view, 12);
            // A tile click opens the Search page and runs the tile's query with its own music-only
            // flag and no include or exclude words.
            view.setOnClickListener(v -> runSearch(tile.query, new YouTubeRepository.Rules(tile.musicOnly, "", "")));
            row.addView(view, weighted());
            ImageButton up = iconButton(R.drawable.ic_previous, "Move up", CREAM), down = iconButton(R.drawable.ic_next, "Move down", CREAM);
            // The previous and next icons are turned a quarter turn to serve as up and down
            // arrows.
            up.setRotation(90); down.setRotation(90);
            up.setOnClickListener(v -> { listening.moveTile(tile.id, -1); fillTiles(tiles); });
            down.setOnClickListener(v -> { listening.moveTile(tile.id, 1); fillTiles(tiles); });
            ImageButton remove = iconButton(R.drawable.ic_close, "Remove tile", CREAM);
            remove.setOnClickListener(v -> { listening.removeTile(tile.id); fillTiles(tiles); });
            row.addView(up); row.addView(down); row.addView(remove);
            tiles.addView(row, lp(-1, -2, 0, 4, 0, 4));
        }
    }

    private void showRadar(boolean saved) {
        leaveRadar();
        // Created on the first visit only; its search callback runs a music-only search.
        if (radar == null) radar = new RadarPage(this, query -> runSearch(query, new YouTubeRepository.Rules(true, "", "")), new RadarStore(this), playlists, executor);
        // saved is true when coming from Library's saved-finds button.
        if (saved) radar.openSaved();
        content.addView(radar.build(), new LinearLayout.LayoutParams(-1, -1));
        // The recreation snapshot is applied once, after the page's views exist, and then cleared
        // so later visits do not restore it again.
        if (radarState != null) { radar.restore(radarState); radarState = null; }
        showingRadar = true;
    }

    /**
     * A null query leaves the field empty and does not search.
     */
    void showSearch() { runSearch(null, rules); }

    /** The Search page; a query runs the search at once. */
    void runSearch(String query, YouTubeRepository.Rules searchRules) {
        leaveRadar();
        EditText field = inputField("Search YouTube", query);
        CheckBox music = musicOnly(searchRules.musicOnly);
        EditText include = inputField("Include words", searchRules.include), exclude = inputField("Exclude words", searchRules.exclude);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        TextView message = text("", 14, MUTED, false);
        Button go = button("Search", true);
        go.setOnClickListener(v -> search(field.getText().toString(), new YouTubeRepository.Rules(music.isChecked(), include.getText().toString(), exclude.getText().toString()), null, list, message));
        Button creators = button("Creators", false);
        creators.setOnClickListener(v -> searchCreators(field.getText().toString(), null, list, message));
        LinearLayout bar = row(); bar.addView(field, weighted()); bar.addView(go); bar.addView(creators);
        LinearLayout ruleRow = row(); ruleRow.addView(music); ruleRow.addView(include, weighted()); ruleRow.addView(exclude, weighted());
        content.addView(bar); content.addView(ruleRow); content.addView(message);
        content.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
        // With a query, clicking go searches at once, using the rules shown in the fields.
        if (query != null) go.performClick();
    }

    private CheckBox musicOnly(boolean checked) {
        CheckBox music = new CheckBox(this); music.setText("Music only"); music.setTextColor(CREAM); music.setChecked(checked); return music;
    }

    private EditText inputField(String hint, String value) {
        EditText field = new EditText(this); field.setSingleLine(true); field.setHint(hint); field.setText(value);
        field.setTextColor(CREAM); field.setHintTextColor(MUTED); return field;
    }

    private void search(String query, YouTubeRepository.Rules searchRules, YouTubeRepository.SearchCursor cursor, LinearLayout list, TextView message) {
        // A blank phrase is refused before any list clearing or network work.
        if (query == null || query.trim().isEmpty()) { message.setText("Enter a search phrase."); return; }
        // A null cursor means a first page, which replaces the list; later pages append to it.
        if (cursor == null) list.removeAllViews();
        // The rules are remembered before the request, so showSearch reopens with them even if the
        // request fails.
        rules = searchRules; message.setText("Searching…");
        fetch(() -> YouTubeRepository.get().searchPage(query, searchRules, cursor), page -> {
            message.setText(page.suggestion.isEmpty() ? "" : "Did you mean: " + page.suggestion);
            // Tapping the suggestion reruns a first-page search with that phrase and the same
            // rules.
            if (!page.suggestion.isEmpty()) message.setOnClickListener(v -> search(page.suggestion, searchRules, null, list, message));
            for (YouTubeRepository.Track track : page.tracks) list.addView(trackRow(track, searchRules, 0));
            // Only the top result of a first page is handed to PlaybackPreparation, under the key
            // "screen".
            if (cursor == null && !page.tracks.isEmpty()) PlaybackPreparation.get(this).update("screen",
                    java.util.Collections.singletonList(new PlaybackPreparation.Candidate(page.tracks.get(0).id, searchRules)));
            // More loads the next page into the same list with the same rules.
            if (page.next != null) more(list, () -> search(query, searchRules, page.next, list, message));
        }, message);
    }

    /** Runs work on the executor and shows its result on the main thread, or its failure in the message line. */
    private <T> void fetch(Callable<T> work, Consumer<T> show, TextView message) {
        executor.execute(() -> {
            // Both the result and the failure message are posted back, because views are only
            // touched on the main thread.
            try { T result = work.call(); runOnUiThread(() -> show.accept(result)); }
            catch (Exception e) { runOnUiThread(() -> message.setText(e.getMessage())); }
        });
    }

    private void more(LinearLayout list, Runnable load) {
        Button more = button("More", false); list.addView(more);
        // The button removes itself before loading, so at most one More sits at the list's end;
        // the next page adds a new one if it has a further cursor.
        more.setOnClickListener(v -> { list.removeView(more); load.run(); });
    }

    private void searchCreators(String query, CreatorRepository.CreatorCursor cursor, LinearLayout list, TextView message) {
        // Same paging scheme as search: a null cursor clears the list, and each next page appends.
        if (cursor == null) list.removeAllViews();
        message.setText("Searching…");
        fetch(() -> CreatorRepository.get().searchCreators(query, cursor), page -> {
            message.setText("");
            for (CreatorRepository.Creator creator : page.creators) list.addView(creatorRow(creator.url, creator.name, creator.artworkUrl));
            if (page.next != null) more(list, () -> searchCreators(query, page.next, list, message));
        }, message);
    }

    private View creatorRow(String url, String name, String artworkUrl) {
        LinearLayout row = row();
        // lp does not convert width and height, so the 40dp size is converted here with dp, while
        // the margins are given in dp.
        ImageView art = new ImageView(this); artwork.load(artworkUrl, art); row.addView(art, lp(dp(40), dp(40), 0, 0, 10, 0));
        TextView title = text(name, 15, CREAM, true); title.setOnClickListener(v -> showCreator(url)); touchFeedback(title, 10);
        row.addView(title, weighted());
        return card(row);
    }

    /** A list row on a panel, spaced from its neighbours. */
    private View card(LinearLayout row) {
        row.setBackground(background(PANEL, 12)); row.setPadding(dp(10), dp(8), dp(10), dp(8));
        // The wrapper lets the row's vertical margins apply inside a vertical layout.
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.addView(row, lp(-1, -2, 0, 3, 0, 3));
        return wrap;
    }

    /** A creator's channel page: its details, a save / remove control and its uploads, a page at a time. */
    void showCreator(String url) {
        leaveRadar();
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        TextView message = text("Loading…", 14, MUTED, false);
        content.addView(message); content.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
        // Starts with no cursor, so the first page also adds the channel header.
        loadChannel(url, null, list, message);
    }

    private void loadChannel(String url, CreatorRepository.ChannelCursor cursor, LinearLayout list, TextView message) {
        fetch(() -> CreatorRepository.get().channel(url, cursor), page -> {
            message.setText("");
            // The header comes only with the first page; later pages add tracks only.
            if (cursor == null) list.addView(channelHeader(page.creator, message));
            // Channel uploads are listed and played without filter rules.
            YouTubeRepository.Rules unfiltered = new YouTubeRepository.Rules(false, "", "");
            for (YouTubeRepository.Track track : page.tracks) list.addView(trackRow(track, unfiltered, 0));
            if (page.next != null) more(list, () -> loadChannel(url, page.next, list, message));
        }, message);
    }

    private View channelHeader(CreatorRepository.Creator creator, TextView message) {
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = row();
        ImageView avatar = new ImageView(this); artwork.load(creator.artworkUrl, avatar); top.addView(avatar, lp(dp(64), dp(64), 0, 0, 12, 0));
        top.addView(text(creator.name, 22, CREAM, true), weighted());
        // The label is read from the store when the header is built.
        Button save = button(listening.isCreatorSaved(creator.url) ? "Remove creator" : "Save creator", false);
        save.setOnClickListener(v -> {
            try {
                if (listening.isCreatorSaved(creator.url)) listening.removeCreator(creator.url);
                else listening.saveCreator(creator.url, creator.name, creator.artworkUrl);
            } catch (IllegalArgumentException refused) { message.setText(refused.getMessage()); }
            // The label is read from the store again after the attempt, so it matches the stored
            // state whether the change succeeded or was refused.
            save.setText(listening.isCreatorSaved(creator.url) ? "Remove creator" : "Save creator");
        });
        top.addView(save); header.addView(top);
        // A negative count is not shown; a count of 12345 reads "12,345 subscribers".
        if (creator.subscriberCount >= 0) header.addView(text(String.format(Locale.ROOT, "%,d subscribers", creator.subscriberCount), 14, MUTED, false));
        if (!creator.description.isEmpty()) header.addView(text(creator.description, 14, CREAM, false));
        return header;
    }

    /**
     * startMs is where playback starts: Library passes the saved resume position, and the other
     * pages pass 0.
     */
    private View trackRow(YouTubeRepository.Track track, YouTubeRepository.Rules trackRules, long startMs) {
        LinearLayout row = titleRow(track, () -> play(track, trackRules, startMs));
        ImageButton add = iconButton(R.drawable.ic_add, "Add to queue", LIME);
        // Appends to the end of the controller's queue without changing what is playing; does
        // nothing without a controller.
        add.setOnClickListener(v -> { if (controller != null) controller.addMediaItem(NativeMediaItems.fromTrack(track, trackRules)); });
        row.addView(add);
        ImageButton bookmark = iconButton(listening.isSaved(track.id) ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark, "Save episode", LIME);
        bookmark.setOnClickListener(v -> {
            if (listening.isSaved(track.id)) listening.removeEpisode(track.id); else listening.saveEpisode(track, trackRules, 0);
            // The icon is read from the store again, so it shows the state after the toggle.
            bookmark.setImageResource(listening.isSaved(track.id) ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
        });
        row.addView(bookmark);
        ImageButton pick = iconButton(R.drawable.ic_more, "Add to playlist", LIME);
        pick.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(this, pick);
            // The menu is built fresh on each click from the current playlists.
            for (PlaylistStore.Playlist playlist : playlists.list())
                menu.getMenu().add(playlist.name).setOnMenuItemClickListener(item -> { addTo(playlist, track, trackRules); return true; });
            // With no playlists, a toast shows instead of an empty menu.
            if (menu.getMenu().size() == 0) Toast.makeText(this, "Create a playlist in Library first.", Toast.LENGTH_SHORT).show(); else menu.show();
        });
        row.addView(pick);
        return card(row);
    }

    /** A row whose title (the track, its channel and length) opens it; the caller adds its buttons. */
    private LinearLayout titleRow(YouTubeRepository.Track track, Runnable open) {
        LinearLayout row = row();
        // The duration appears only when positive; 185 seconds shows as "3:05".
        TextView title = text(track.title + "\n" + track.channel + (track.durationSeconds > 0 ? " · " + format(track.durationSeconds) : ""), 15, CREAM, false);
        title.setOnClickListener(v -> open.run()); touchFeedback(title, 10);
        row.addView(title, weighted());
        return row;
    }

    /** Adds the track through PlaylistStore.add; the outcome, or its refusal, shows as a toast. */
    private boolean addTo(PlaylistStore.Playlist playlist, YouTubeRepository.Track track, YouTubeRepository.Rules trackRules) {
        boolean added = false; String outcome;
        // add returns false when the track is already in the playlist, which gives "Already in".
        try { added = playlists.add(playlist.id, track, trackRules); outcome = (added ? "Added to " : "Already in ") + playlist.name; }
        catch (IllegalArgumentException refused) { outcome = refused.getMessage(); }
        Toast.makeText(this, outcome, Toast.LENGTH_SHORT).show();
        // True only for a new addition; suggest relies on this to rebuild the playlist page.
        return added;
    }

    void play(YouTubeRepository.Track track, YouTubeRepository.Rules trackRules, long positionMs) {
        if (controller == null) return;
        // Replaces the whole queue with this one item, starting at positionMs.
        controller.setMediaItem(NativeMediaItems.fromTrack(track, trackRules), positionMs);
        controller.prepare(); controller.play();
    }

    void showLibrary() {
        leaveRadar();
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        // Opens the radar on its saved finds through showRadar(true).
        Button saved = button("Music Radar: saved finds", false); saved.setOnClickListener(v -> showRadar(true)); list.addView(saved);
        list.addView(text("Saved episodes", 18, LIME, true));
        for (ListeningStore.SavedEpisode episode : listening.listEpisodes()) {
            YouTubeRepository.Track track = episode.track;
            // Saved episodes play from their stored resume position.
            list.addView(trackRow(track, episode.rules, listening.resumePositionMs(track.id)));
        }
        list.addView(text("Saved creators", 18, LIME, true));
        for (ListeningStore.SavedCreator creator : listening.listCreators()) list.addView(creatorRow(creator.url, creator.name, creator.artworkUrl));
        list.addView(text("Playlists", 18, LIME, true));
        EditText name = inputField("Playlist name", "");
        TextView message = text("", 14, 0xffffaf99, false);
        Button create = button("Create", true);
        create.setOnClickListener(v -> {
            try { playlists.create(name.getText().toString()); } catch (IllegalArgumentException refused) { message.setText(refused.getMessage()); return; }
            // On success the whole page is rebuilt so the new playlist appears; on refusal the
            // message shows and the typed name stays.
            showLibrary();
        });
        LinearLayout form = row(); form.addView(name, weighted()); form.addView(create); list.addView(form); list.addView(message);
        for (PlaylistStore.Playlist playlist : playlists.list()) {
            // Shows the name and the entry count, for example "Road trip · 12".
            TextView view = text(playlist.name + " · " + playlist.entries.size(), 15, CREAM, false);
            view.setOnClickListener(v -> showPlaylist(playlist.id)); touchFeedback(view, 10);
            list.addView(view, lp(-1, -2, 0, 4, 0, 4));
        }
        content.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** A playlist's page: play all, delete, its tracks (each plays the playlist from there, is removed, or gives suggestions). */
    void showPlaylist(String id) {
        leaveRadar();
        PlaylistStore.Playlist playlist = playlists.get(id);
        // An id with no playlist falls back to Library.
        if (playlist == null) { showLibrary(); return; }
        LinearLayout top = row(); top.addView(text(playlist.name, 22, CREAM, true), weighted());
        Button all = button("Play all", true); all.setOnClickListener(v -> playFrom(playlist, 0));
        Button delete = button("Delete playlist", false); delete.setOnClickListener(v -> { playlists.delete(id); showLibrary(); });
        top.addView(all); top.addView(delete, lp(-2, -2, 6, 0, 0, 0));
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ideas = new LinearLayout(this); ideas.setOrientation(LinearLayout.VERTICAL);
        TextView message = text("", 14, MUTED, false);
        // Holds every entry's track id. The suggestion handlers only run after this loop finishes,
        // so they see the whole set.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < playlist.entries.size(); i++) {
            // index copies i because the lambdas need an effectively final value.
            PlaylistStore.Entry entry = playlist.entries.get(i); int index = i; ids.add(entry.track.id);
            LinearLayout row = titleRow(entry.track, () -> playFrom(playlist, index));
            ImageButton suggest = iconButton(R.drawable.ic_more, "Suggestions", LIME);
            suggest.setOnClickListener(v -> {
                // Only one track's suggestions show at a time; opening another track's suggestions
                // replaces them.
                ideas.removeAllViews(); ideas.addView(text("Suggestions for " + entry.track.title, 18, LIME, true));
                for (PlaylistSuggestions.Idea idea : PlaylistSuggestions.forTrack(entry.track, entry.rules.musicOnly)) {
                    TextView view = text(idea.label, 15, CREAM, false); touchFeedback(view, 10);
                    view.setOnClickListener(s -> suggest(playlist, ids, idea, ideas, message));
                    ideas.addView(view, lp(-1, -2, 0, 4, 0, 4));
                }
            });
            ImageButton remove = iconButton(R.drawable.ic_close, "Remove from playlist", CREAM);
            // Remove rebuilds the page, so row indexes match the playlist entries again.
            remove.setOnClickListener(v -> { playlists.remove(id, entry.track.id); showPlaylist(id); });
            row.addView(suggest); row.addView(remove); list.addView(card(row));
        }
        list.addView(ideas); list.addView(message);
        content.addView(top); content.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** Runs an idea's query and lists the results the playlist does not hold, each addable to it. */
    private void suggest(PlaylistStore.Playlist playlist, Set<String> ids, PlaylistSuggestions.Idea idea, LinearLayout ideas, TextView message) {
        YouTubeRepository.Rules ideaRules = new YouTubeRepository.Rules(idea.musicOnly, "", "");
        message.setText("Searching…");
        // The search and the filter both run on the worker thread; tracks whose ids are in ids,
        // meaning tracks already in the playlist, are left out.
        fetch(() -> PlaylistSuggestions.uniqueUnseen(YouTubeRepository.get().searchPage(idea.query, ideaRules, null).tracks, ids), tracks -> {
            message.setText(tracks.isEmpty() ? "No new tracks for this idea." : "");
            for (YouTubeRepository.Track track : tracks) {
                LinearLayout row = titleRow(track, () -> play(track, ideaRules, 0));
                ImageButton add = iconButton(R.drawable.ic_add, "Add to this playlist", LIME);
                // A successful add rebuilds the page, which clears these suggestions and puts the
                // new track's id into ids.
                add.setOnClickListener(v -> { if (addTo(playlist, track, ideaRules)) showPlaylist(playlist.id); });
                row.addView(add); ideas.addView(card(row));
            }
        }, message);
    }

    private void playFrom(PlaylistStore.Playlist playlist, int index) {
        // Nothing happens without a controller or with an empty playlist.
        if (controller == null || playlist.entries.isEmpty()) return;
        List<MediaItem> items = new ArrayList<>();
        for (PlaylistStore.Entry entry : playlist.entries) items.add(NativeMediaItems.fromTrack(entry.track, entry.rules));
        // The whole playlist replaces the queue and playback starts at the beginning of the entry
        // at index, so the tracks before it are still in the queue.
        controller.setMediaItems(items, index, 0); controller.prepare(); controller.play();
    }

    void showQueue() {
        leaveRadar();
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.addView(text("Queue", 18, LIME, true));
        // The list is a snapshot taken now, and player events do not rebuild it; without a
        // controller the loop runs zero times.
        for (int i = 0; controller != null && i < controller.getMediaItemCount(); i++) {
            MediaItem item = controller.getMediaItemAt(i); int index = i;
            // The current item is drawn in lime.
            TextView view = text(item.mediaMetadata.title + " · " + item.mediaMetadata.artist, 15, i == controller.getCurrentMediaItemIndex() ? LIME : CREAM, false);
            view.setOnClickListener(v -> { controller.seekTo(index, 0); controller.play(); }); touchFeedback(view, 10);
            list.addView(view, lp(-1, -2, 0, 4, 0, 4));
        }
        String[] modes = {"Prepare next: off", "Prepare next: Wi-Fi only", "Prepare next: any network"};
        ImageButton more = iconButton(R.drawable.ic_more, "Preparation mode", CREAM);
        TextView mode = text(modes[PlaybackPreparation.get(this).mode()], 14, MUTED, false);
        // Cycles through the three modes, 0, 1, 2 and back to 0; the label is read back from prep
        // after setting the new mode.
        more.setOnClickListener(v -> { PlaybackPreparation prep = PlaybackPreparation.get(this); prep.setMode((prep.mode() + 1) % modes.length); mode.setText(modes[prep.mode()]); });
        LinearLayout modeRow = row(); modeRow.addView(mode, weighted()); modeRow.addView(more); list.addView(modeRow);
        content.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private View miniPlayer() {
        LinearLayout bar = row(); bar.setBackground(background(PANEL_LIGHT, 14)); bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        // The fields set here are the ones updateMiniPlayer writes; the bar is built once, in
        // onCreate.
        nowArt = new ImageView(this); nowArt.setImageResource(R.drawable.fendetro_mascot); bar.addView(nowArt, new LinearLayout.LayoutParams(dp(40), dp(40)));
        nowPlaying = text("Nothing playing", 14, CREAM, false); bar.addView(nowPlaying, weighted());
        ImageButton previous = iconButton(R.drawable.ic_previous, "Previous", CREAM); previous.setOnClickListener(v -> { if (controller != null) controller.seekToPrevious(); });
        playPause = iconButton(R.drawable.ic_play, "Play", CREAM);
        // One button toggles according to the controller's current playing state.
        playPause.setOnClickListener(v -> { if (controller == null) return; if (controller.isPlaying()) controller.pause(); else controller.play(); });
        ImageButton next = iconButton(R.drawable.ic_next, "Next", CREAM); next.setOnClickListener(v -> { if (controller != null) controller.seekToNext(); });
        bar.addView(previous); bar.addView(playPause); bar.addView(next);
        return bar;
    }

    private void updateMiniPlayer() {
        if (controller == null) return;
        MediaItem item = controller.getCurrentMediaItem();
        // With no current item, the placeholder text comes back.
        nowPlaying.setText(item == null ? "Nothing playing" : item.mediaMetadata.title + "\n" + item.mediaMetadata.artist);
        artwork.load(item == null || item.mediaMetadata.artworkUri == null ? "" : item.mediaMetadata.artworkUri.toString(), nowArt);
        boolean playing = controller.isPlaying();
        // The icon and the content description change together, so the spoken label matches the
        // picture.
        playPause.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play); playPause.setContentDescription(playing ? "Pause" : "Play");
    }

    private View navButton(int icon, String label, Runnable open) {
        ImageButton button = iconButton(icon, label, CREAM); button.setOnClickListener(v -> open.run()); return button;
    }

    private ScrollView scroll(View child) { ScrollView scroll = new ScrollView(this); scroll.addView(child); return scroll; }

    private LinearLayout.LayoutParams weighted() { return new LinearLayout.LayoutParams(0, -2, 1); }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(12) is 33.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }

    TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sizeSp); view.setTextColor(color);
        if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Width and height are used as given, in pixels or as -1 and -2 for match and wrap; only the
     * margins are converted from dp.
     */
    LinearLayout.LayoutParams lp(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params;
    }

    Button button(String label, boolean primary) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextColor(primary ? BACKGROUND : CREAM); button.setBackground(background(primary ? LIME : PANEL_LIGHT, 12));
        return button;
    }

    ImageButton iconButton(int icon, String description, int tint) {
        ImageButton button = new ImageButton(this); button.setImageResource(icon); button.setContentDescription(description);
        // 48dp minimum touch target; a null background removes the default button frame.
        button.setImageTintList(ColorStateList.valueOf(tint)); button.setBackground(null); button.setMinimumWidth(dp(48)); button.setMinimumHeight(dp(48));
        return button;
    }

    Drawable background(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radiusDp)); return shape;
    }

    void touchFeedback(View view, int radiusDp) {
        Drawable base = view.getBackground();
        // The ripple draws over the view's existing background; the white rounded shape is only a
        // mask that clips the ripple to the corner radius.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33d7ff3a), base, background(0xffffffff, radiusDp)));
    }

    String format(long seconds) {
        // Negative seconds clamp to 0. Hours appear only from 3600 up, so 3725 gives "1:02:05" and
        // 65 gives "1:05".
        long s = Math.max(0, seconds);
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
