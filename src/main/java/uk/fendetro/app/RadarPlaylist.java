/*
 * Runs a picker screen that finds YouTube recordings for a radio find's artist and title, lets the
 * user confirm one, and adds it to an existing or new playlist in the PlaylistStore. build lays
 * out the screen and then takes one of three paths: it reuses a Selection the page remembered,
 * starts a background search, or rebuilds state from a Bundle written by snapshot. search runs the
 * lookup on the executor and hands the result to complete on the UI thread. A generation token
 * makes sure only the newest result is applied. render rebuilds the body from the loading, failed,
 * matches, selected and choosing fields. create swaps in a name editor, whose non-null name field
 * back() and snapshot both check. close stops further work from running.
 */
package uk.fendetro.app;

import static uk.fendetro.app.MainActivity.CREAM;
import static uk.fendetro.app.MainActivity.LIME;
import static uk.fendetro.app.MainActivity.MUTED;
import static uk.fendetro.app.MainActivity.PANEL;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

final class RadarPlaylist {
    /**
     * Search hook that returns raw tracks for a query. The short constructor supplies a default
     * that calls YouTubeRepository with RecordingMatch.MUSIC; the long one accepts any other
     * implementation.
     */
    interface Lookup { List<YouTubeRepository.Track> search(String q) throws Exception; }
    /**
     * Records the ranked matches, the chosen recording and the playlist name after a successful
     * add. The page keeps it so that reopening the same find can skip a new lookup.
     */
    static final class Selection {
        final List<RecordingMatch> matches; final RecordingMatch chosen; final String playlist;
        Selection(List<RecordingMatch> m, RecordingMatch c, String p) { matches = m; chosen = c; playlist = p; }
    }

    private final MainActivity activity; private final RadarPage page;
    private final PlaylistStore store; private final ExecutorService executor;
    private final RadarStore.Find find; private final Lookup lookup;
    private LinearLayout body; private ScrollView scroll; private EditText name;
    /**
     * request holds the pending search so close can cancel it. generation goes up by one on every
     * search, so a completion carrying an older token is ignored.
     */
    private Future<?> request; private int generation;
    private List<RecordingMatch> matches = Collections.emptyList();
    private RecordingMatch selected;
    /**
     * closed is never reset: once it is set, searches, completions, adds and playlist creation all
     * stop.
     */
    private boolean choosing, loading, failed, closed;

    RadarPlaylist(MainActivity a, RadarPage p, PlaylistStore s, ExecutorService e, RadarStore.Find f) { this(a,p,s,e,f,q -> YouTubeRepository.get().search(q, RecordingMatch.MUSIC)); }
    RadarPlaylist(MainActivity a, RadarPage p, PlaylistStore s, ExecutorService e, RadarStore.Find f, Lookup l) { activity=a; page=p; store=s; executor=e; find=f; lookup=l; }

    /**
     * Returns an empty list without searching when either field contains "://". Otherwise it
     * queries "artist title" and ranks the results. If nothing ranks, the artist and title differ
     * ignoring case, and the thread was not interrupted by cancel(true), it tries the reversed
     * query. For example, artist "Foo" and title "Bar" query "Foo Bar" and then "Bar Foo", while
     * "Foo" and "foo" stop after the first query. Exceptions from search propagate to the caller.
     */
    static List<RecordingMatch> lookup(String artist, String title, Lookup lookup) throws Exception {
        if (artist.contains("://") || title.contains("://")) return Collections.emptyList();
        List<RecordingMatch> exact = RecordingMatch.rank(artist, title, lookup.search(artist + " " + title));
        if (exact.isEmpty() && !artist.equalsIgnoreCase(title) && !Thread.currentThread().isInterrupted())
            exact = RecordingMatch.rank(artist, title, lookup.search(title + " " + artist));
        return exact;
    }

    /**
     * The remembered Selection is used only on a fresh open (saved is null). A saved state taken
     * mid-search starts the search again, because the running request is not persisted.
     */
    View build(Bundle saved) {
        LinearLayout outer = page.column();
        outer.setPadding(activity.dp(16), activity.dp(7), activity.dp(16), 0);
        LinearLayout header = activity.row();
        ImageButton back = activity.iconButton(R.drawable.ic_back, "Back from playlist", CREAM);
        back.setOnClickListener(v -> page.back());
        header.addView(back);
        header.addView(activity.text("Add to playlist", 22, CREAM, true), page.weight());
        outer.addView(header);
        scroll = new ScrollView(activity); body = page.column();
        body.setPadding(activity.dp(2), activity.dp(6), activity.dp(2), activity.dp(20));
        scroll.addView(body); outer.addView(scroll, new LinearLayout.LayoutParams(-1,0,1));
        Selection remembered = page.selection(find);
        if (saved == null && remembered != null) {
            matches = remembered.matches; selected = remembered.chosen; render();
        } else if (saved == null || saved.getBoolean("loading")) search();
        else {
            ArrayList<YouTubeRepository.Track> raw = new ArrayList<>();
            // Rebuilds each Track from the "matchN" bundles written by snapshot, then ranks them
            // again against the find. Match kinds are not stored, so they are recomputed here. If
            // no match has the saved id, selected stays null.
            for (int i = 0; i < saved.getInt("count"); i++) {
                Bundle b = saved.getBundle("match" + i);
                raw.add(new YouTubeRepository.Track(b.getString("id"),b.getString("title"),b.getString("channel"),b.getLong("duration"),b.getString("art"),b.getString("creator")));
            }
            matches = RecordingMatch.rank(find.artist, find.title, raw); String picked = saved.getString("selected");
            for (RecordingMatch m : matches) if (m.track.id.equals(picked)) selected = m;
            choosing = saved.getBoolean("choosing"); failed = saved.getBoolean("failed"); render();
            // snapshot writes "draft" only while the name editor is open, so this reopens the
            // editor with the text the user had typed.
            if (selected != null && saved.containsKey("draft")) create(saved.getString("draft"));
            // Posted so it runs after layout; render has just scrolled to the top and the content
            // has not been measured yet.
            scroll.post(() -> scroll.scrollTo(0, saved.getInt("scroll")));
        }
        return outer;
    }
    /**
     * Reads the same find keys that snapshot writes.
     */
    static RadarStore.Find restore(Bundle b) { return new RadarStore.Find(b.getString("id"),b.getString("label"),b.getString("url"),b.getString("artist"),b.getString("title"),b.getString("note"),b.getString("offset"),b.getLong("time"),b.getBoolean("live")); }
    Bundle snapshot() {
        Bundle b = new Bundle(); b.putString("id",find.id); b.putString("label",find.label); b.putString("url",find.url); b.putString("artist",find.artist); b.putString("title",find.title); b.putString("note",find.note); b.putBoolean("live",find.live); b.putString("offset",find.offset); b.putLong("time",find.time); b.putBoolean("loading",loading); b.putBoolean("failed",failed); b.putBoolean("choosing",choosing); b.putInt("scroll", scroll.getScrollY()); if (selected!=null) b.putString("selected",selected.track.id); if (name != null) b.putString("draft", name.getText().toString());
        b.putInt("count",matches.size()); int i=0; for (RecordingMatch m : matches) { YouTubeRepository.Track t=m.track; Bundle x=new Bundle(); x.putString("id",t.id); x.putString("title",t.title); x.putString("channel",t.channel); x.putString("art",t.artworkUrl); x.putString("creator",t.creatorUrl); x.putLong("duration",t.durationSeconds); b.putBundle("match"+i++,x);} return b;
    }
    /**
     * Unwinds one level per call: first the name editor, then the recording list back to the
     * chosen recording. It returns false when there is nothing left to unwind, so the caller can
     * handle the back action.
     */
    boolean back() { if (name != null) { hideKeyboard(); name=null; render(); return true; } if (choosing&&selected!=null) { choosing=false; render(); return true; } return false; }
    private void hideKeyboard() { if (name == null) return; InputMethodManager keyboard=(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); if (keyboard!=null) keyboard.hideSoftInputFromWindow(name.getWindowToken(),0); name.clearFocus(); }
    /**
     * cancel(true) interrupts the worker, which lookup checks before it sends the second query.
     */
    void close() { closed=true; hideKeyboard(); if (request!=null) request.cancel(true); }

    private void search() {
        if (closed || loading) return;
        // The token is captured here so that complete can tell whether a newer search has replaced
        // this one. render shows the loading state straight away.
        int token = ++generation; loading = true; failed = false; render();
        request = executor.submit(() -> {
            // Both outcomes return to the UI thread; a null result marks the lookup as failed.
            try { List<RecordingMatch> result = lookup(find.artist, find.title, lookup); activity.runOnUiThread(() -> complete(token, result)); }
            catch (Exception ignored) { activity.runOnUiThread(() -> complete(token, null)); }
        });
    }
    private void complete(int token, List<RecordingMatch> result) {
        if (closed || generation != token) return;
        loading=false; failed=result==null; matches=failed ? Collections.<RecordingMatch>emptyList() : result;
        // A match is selected automatically only when the first is ALIGNED and the second, if
        // present, is not. For example, [ALIGNED, OTHER_VERSION] selects the first, while
        // [ALIGNED, ALIGNED] leaves the choice to the user.
        if (!matches.isEmpty() && matches.get(0).kind == RecordingMatch.Kind.ALIGNED && (matches.size()==1 || matches.get(1).kind != RecordingMatch.Kind.ALIGNED)) selected=matches.get(0);
        render();
    }
    /**
     * Picks one of four states: loading; empty, meaning failure or no match, with a retry button;
     * a confirmed recording with playlist destinations; or the list of recordings to choose from.
     */
    private void render() {
        // Each rebuild resets the scroll position to the top.
        body.removeAllViews(); scroll.scrollTo(0,0);
        body.addView(activity.text(find.label,13,MUTED,false));
        body.addView(activity.text(find.title,22,CREAM,true),activity.lp(-1,-2,0,5,0,2));
        body.addView(activity.text(find.artist,16,CREAM,false));
        if (loading) label("Looking for recordings…");
        else if (matches.isEmpty()) { label(failed?"Couldn’t check recordings":"No close recording found"); hint(failed?"Check your connection or save the credit to try later.":"You can keep this credit in Saved finds and check again later."); button("Try again","Retry recording lookup",false,this::search); }
        else if (selected != null && !choosing) { label("Recording"); body.addView(recording(selected,false),activity.lp(-1,-2,0,6,0,0)); if (matches.size()>1) button("Other recordings","Choose another recording",false,()->{choosing=true; render();}); destinations(); }
        else { label("Choose a recording"); hint("Check the artist and mix. A playlist link may sound different from the broadcast."); for (RecordingMatch m:matches) body.addView(recording(m,true),activity.lp(-1,-2,0,7,0,0)); }
        // Offered in every state until the find is saved; saving also closes the picker.
        if (!page.isSaved(find)) button("Save for later","Save this track in Saved finds",false,()->{page.quickSave(find); page.finishPicker();});
        if (!loading) hint("Only the selected YouTube link is added. Nothing plays here.");
    }
    /**
     * Builds the card for one match. Selectable cards set selected, leave choosing mode, and
     * re-render into the destinations view.
     */
    private View recording(RecordingMatch match, boolean selectable) {
        YouTubeRepository.Track track = match.track; LinearLayout card = page.column();
        card.setBackground(activity.background(PANEL, 16)); card.setPadding(activity.dp(14),activity.dp(14),activity.dp(14),activity.dp(14));
        String meta=track.channel; if (track.durationSeconds>0) meta=RadioProgramme.join(meta,activity.format(track.durationSeconds));
        // The cue text follows the match kind, and any kind other than ALIGNED gets the amber
        // colour instead of lime.
        String cue = match.kind==RecordingMatch.Kind.OTHER_VERSION ? "Check version · may be a different mix" : match.kind==RecordingMatch.Kind.CHECK_ARTISTS ? "Check artist credits" : "YouTube Music";
        card.addView(activity.text(cue,13,match.kind==RecordingMatch.Kind.ALIGNED?LIME:0xFFFFC477,true));
        card.addView(activity.text(track.title,17,CREAM,true),activity.lp(-1,-2,0,6,0,3));
        card.addView(activity.text(meta,14,MUTED,false));
        if (selectable) {
            card.addView(activity.text("Use this recording  ›",14,LIME,true),activity.lp(-1,-2,0,8,0,0));
            card.setContentDescription("Use recording · "+track.title+" · "+meta+" · "+cue); card.setFocusable(true); card.setOnClickListener(v->{selected=match; choosing=false; render();}); activity.touchFeedback(card,16);
        }
        return card;
    }
    /**
     * The new-playlist button appears only while fewer than 50 playlists exist. It is styled as
     * primary when there are none. Below it, each existing playlist gets a row showing its name,
     * track count and state.
     */
    private void destinations() {
        List<PlaylistStore.Playlist> all=store.list(); label("Choose a BRC playlist");
        if (all.size()<50) button("＋ New playlist","Create a playlist with this track",all.isEmpty(),()->create(""));
        else hint("Your playlist limit is reached. Choose an existing one.");
        for (PlaylistStore.Playlist list:all) {
            // The track counts as already present when any entry has the selected track's id.
            boolean exists=false; for (PlaylistStore.Entry e:list.entries) if (e.track.id.equals(selected.track.id)) { exists=true; break; }
            // A playlist with 200 or more entries is full. Rows that are full or already contain
            // the track are disabled.
            boolean full=list.entries.size()>=200; String state=exists?"✓ Added":full?"Full":"＋ Add";
            LinearLayout row=activity.row(); row.setMinimumHeight(activity.dp(60)); row.setPadding(activity.dp(11),activity.dp(9),activity.dp(14),activity.dp(9)); row.setBackground(activity.background(PANEL,14));
            LinearLayout copy=page.column(); copy.addView(activity.text(list.name,16,CREAM,true)); copy.addView(activity.text(list.entries.size()+(list.entries.size()==1?" track":" tracks"),13,MUTED,false)); row.addView(copy,page.weight()); row.addView(activity.text(state,14,full&&!exists?MUTED:LIME,true));
            row.setContentDescription((exists?"Already in ":full?"Full playlist ":"Add recording to ")+list.name); row.setFocusable(true);
            if (!exists&&!full) { row.setOnClickListener(v->add(list)); activity.touchFeedback(row,14); } else row.setEnabled(false);
            body.addView(row,activity.lp(-1,-2,0,7,0,0));
        }
    }
    /**
     * When store.add returns false, the toast says whether the playlist has gone or already holds
     * the track, and render refreshes the rows. Store exceptions appear as a toast with their
     * message.
     */
    private void add(PlaylistStore.Playlist playlist) { if (closed) return; try { if (store.add(playlist.id,selected.track,RecordingMatch.MUSIC)) added(playlist.name); else { page.toast(store.get(playlist.id)==null?"Playlist unavailable":"Already in "+playlist.name); render(); } } catch (IllegalArgumentException | IllegalStateException e) { page.toast(e.getMessage()); } }
    /**
     * Replaces the body with a name editor. Setting name marks the editor as open for back and
     * snapshot. Names are limited to 48 characters, and the cursor starts at the end of the draft.
     */
    private void create(String draft) {
        body.removeAllViews(); scroll.scrollTo(0,0); label("New playlist"); body.addView(recording(selected,false),activity.lp(-1,-2,0,8,0,10));
        name=new EditText(activity); name.setSingleLine(true); name.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING|EditorInfo.IME_ACTION_DONE); name.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); name.setContentDescription("Playlist name"); name.setHint("Playlist name"); name.setTextColor(CREAM); name.setHintTextColor(MUTED); name.setTextSize(16); name.setMinHeight(activity.dp(54)); name.setPadding(activity.dp(12),activity.dp(6),activity.dp(12),activity.dp(6)); name.setBackground(activity.background(PANEL,14)); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)}); name.setText(draft); name.setSelection(name.length()); body.addView(name);
        // Creates the playlist with the selected track as its first entry. A store error is shown
        // on the name field, and the editor stays open.
        button("Create and add","Create playlist and add recording",true,()->{if(!closed)try{added(store.create(name.getText().toString(),new PlaylistStore.Entry(selected.track,RecordingMatch.MUSIC)).name);}catch(IllegalArgumentException|IllegalStateException e){name.setError(e.getMessage());}});
        // Cancel reuses back, which closes the editor because name is set. The keyboard request is
        // posted and checks again that the editor is still open and the picker is not closed.
        button("Cancel","Cancel new playlist",false,this::back); name.requestFocus(); name.post(()->{ if (name!=null&&!closed) { InputMethodManager keyboard=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE); if (keyboard!=null) keyboard.showSoftInput(name,InputMethodManager.SHOW_IMPLICIT); } });
    }
    /**
     * Remembers the outcome so a later build for this find shows it directly, then closes the
     * picker and confirms with a toast.
     */
    private void added(String playlist) { page.remember(find,new Selection(matches,selected,playlist)); page.finishPicker(); page.toast("Added to "+playlist); }
    /**
     * Labels are polite live regions, so screen readers announce each new state heading.
     */
    private void label(String v) { TextView t=activity.text(v,16,LIME,true); t.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(t,activity.lp(-1,-2,0,17,0,2)); }
    private void hint(String v) { body.addView(activity.text(v,14,MUTED,false),activity.lp(-1,-2,0,6,0,6)); }
    /**
     * Every button is full width and appended to the end of the current body.
     */
    private void button(String label,String description,boolean primary,Runnable action) {
        Button b=page.action(label,description,primary,action);
        body.addView(b,activity.lp(-1,-2,0,7,0,0));
    }
}
