/*
 * Keeps every playlist as one JSON array string under a single SharedPreferences key, and rebuilds
 * immutable Playlist and Entry views from that JSON on each read. Each method that changes data
 * takes the static LOCK, reads the whole array, edits the JSON objects in place and writes the
 * whole array back, so read-modify-write cycles from any instance in the process run one at a
 * time. encode and decode convert between stored track objects and YouTubeRepository.Track and
 * Rules: encode caps string lengths on the way in, and decode skips malformed records on the way
 * out. The playlist and track limits are checked both when adding and when reading back.
 */
package uk.fendetro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaylistStore {
    private static final String PREFS = "fendetro_playlists_v1";
    private static final String KEY = "playlists";
    /**
     * Static rather than per instance, so two stores built over the same preferences still
     * serialise their updates.
     */
    private static final Object LOCK = new Object();
    /**
     * create refuses a new playlist at this count, and list never returns more than this many.
     */
    public static final int MAX_PLAYLISTS = 50;
    public static final int MAX_TRACKS_PER_PLAYLIST = 200;

    public static final class Entry {
        public final YouTubeRepository.Track track;
        public final YouTubeRepository.Rules rules;

        Entry(YouTubeRepository.Track track, YouTubeRepository.Rules rules) {
            this.track = track;
            this.rules = rules;
        }
    }

    public static final class Playlist {
        public final String id;
        public final String name;
        public final long createdAtMs;
        public final long updatedAtMs;
        public final List<Entry> entries;

        Playlist(String id, String name, long createdAtMs, long updatedAtMs, List<Entry> entries) {
            this.id = id;
            this.name = name;
            this.createdAtMs = createdAtMs;
            this.updatedAtMs = updatedAtMs;
            // decode always passes a fresh ArrayList here, so the wrapper is the only handle
            // callers get to it.
            this.entries = Collections.unmodifiableList(entries);
        }
    }

    private final SharedPreferences preferences;

    public PlaylistStore(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context is required.");
        // The application context is used so the store does not keep the caller's Activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Lets code in this package supply the SharedPreferences directly instead of a Context.
     */
    PlaylistStore(SharedPreferences preferences) {
        if (preferences == null)
            throw new IllegalArgumentException("Preferences are required.");
        this.preferences = preferences;
    }

    public List<Playlist> list() {
        synchronized (LOCK) {
            JSONArray array = read();
            List<Playlist> values = new ArrayList<>();
            // Only the first MAX_PLAYLISTS stored objects are looked at, and malformed ones still
            // use up a slot: with 52 stored and index 3 unreadable, 49 playlists come back.
            for (int i = 0; i < Math.min(array.length(), MAX_PLAYLISTS); i++) {
                Playlist playlist = decode(array.optJSONObject(i));
                if (playlist != null)
                    values.add(playlist);
            }
            return Collections.unmodifiableList(values);
        }
    }

    /**
     * Goes through list, so a playlist that decode rejects, or one stored beyond the first 50, is
     * reported as not found.
     */
    public Playlist get(String playlistId) {
        if (playlistId == null)
            return null;
        for (Playlist playlist : list()) {
            if (playlist.id.equals(playlistId))
                return playlist;
        }
        return null;
    }

    public Playlist create(String rawName) {
        // Runs before the lock and throws for a blank name, so nothing is read or written in that
        // case.
        String name = cleanName(rawName);
        synchronized (LOCK) {
            JSONArray array = read();
            // Counts raw stored objects, including ones list would skip.
            if (array.length() >= MAX_PLAYLISTS)
                throw new IllegalArgumentException("Playlist limit reached.");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Matching ignores case, so "Road Trip" is refused when "road trip" exists.
                if (item != null && name.equalsIgnoreCase(item.optString("name")))
                    throw new IllegalArgumentException("A playlist with that name already exists.");
            }
            long now = System.currentTimeMillis();
            String id = UUID.randomUUID().toString();
            JSONObject playlist = new JSONObject();
            try {
                playlist.put("id", id)
                        .put("name", name)
                        .put("createdAtMs", now)
                        .put("updatedAtMs", now)
                        .put("tracks", new JSONArray());
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            array.put(playlist);
            write(array);
            // Returns the new playlist with no entries, decoded from the same object that was
            // stored.
            return decode(playlist);
        }
    }

    /** A new playlist that holds the one entry. */
    public Playlist create(String rawName, Entry first) {
        // The three calls each lock separately; an invalid first entry makes addAll throw after
        // the empty playlist has already been written.
        Playlist created = create(rawName);
        addAll(created.id, Collections.singletonList(first));
        return get(created.id);
    }

    public boolean add(String playlistId, YouTubeRepository.Track track,
                       YouTubeRepository.Rules rules) {
        return addAll(
                playlistId,
                Collections.singletonList(new Entry(track, rules))) > 0;
    }

    /**
     * Returns how many new tracks were stored. It returns 0 for a null or empty request, an
     * unknown playlist, a batch that is all duplicates, or a failed JSON update, and throws before
     * writing anything if any entry is invalid or the result would exceed the cap.
     */
    public int addAll(String playlistId, List<Entry> requested) {
        if (requested == null || requested.isEmpty())
            return 0;
        synchronized (LOCK) {
            JSONArray array = read();
            JSONObject playlist = find(array, playlistId);
            if (playlist == null)
                return 0;
            JSONArray tracks = playlist.optJSONArray("tracks");
            if (tracks == null)
                tracks = new JSONArray();
            // Seeded with the stored ids; because add returns false for repeats, it also drops
            // duplicates inside the request itself.
            Set<String> existing = new HashSet<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject item = tracks.optJSONObject(i);
                if (item != null)
                    existing.add(item.optString("id"));
            }

            List<JSONObject> accepted = new ArrayList<>();
            for (Entry request : requested) {
                // A track id must be exactly 11 characters from letters, digits, '_' and '-'; one
                // bad entry rejects the whole batch.
                if (request == null
                        || request.track == null
                        || request.track.id == null
                        || !request.track.id.matches("[A-Za-z0-9_-]{11}"))
                    throw new IllegalArgumentException("Choose valid YT results.");
                if (existing.add(request.track.id))
                    accepted.add(encode(request.track, request.rules));
            }
            // Only new tracks count: 195 stored plus 6 accepted gives 201, which throws, while
            // duplicates in the request add nothing.
            if (tracks.length() + accepted.size() > MAX_TRACKS_PER_PLAYLIST)
                throw new IllegalArgumentException(
                        "This playlist cannot hold all selected items. Remove some items and try again.");
            if (accepted.isEmpty())
                return 0;
            // tracks may be a new array when the key was missing, which is why it is put back onto
            // the playlist below.
            for (JSONObject track : accepted)
                tracks.put(track);
            try {
                playlist.put("tracks", tracks)
                        .put("updatedAtMs", System.currentTimeMillis());
            } catch (Exception error) {
                return 0;
            }
            write(array);
            return accepted.size();
        }
    }

    /**
     * Drops every stored copy of the id, not just the first; a null trackId matches nothing. The
     * rebuilt array also omits non-object items, but it is only saved when something was removed.
     */
    public boolean remove(String playlistId, String trackId) {
        synchronized (LOCK) {
            JSONArray array = read();
            JSONObject playlist = find(array, playlistId);
            if (playlist == null)
                return false;
            JSONArray tracks = playlist.optJSONArray("tracks");
            JSONArray retained = new JSONArray();
            boolean removed = false;
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject item = tracks.optJSONObject(i);
                    if (item != null && trackId != null && trackId.equals(item.optString("id")))
                        removed = true;
                    else if (item != null)
                        retained.put(item);
                }
            }
            if (removed) {
                try {
                    playlist.put("tracks", retained).put("updatedAtMs", System.currentTimeMillis());
                } catch (Exception error) {
                    return false;
                }
                write(array);
            }
            return removed;
        }
    }

    /**
     * Returns false without writing when no playlist matches; otherwise saves the rebuilt array,
     * which also omits any non-object items.
     */
    public boolean delete(String playlistId) {
        synchronized (LOCK) {
            JSONArray array = read();
            JSONArray retained = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null && playlistId != null && playlistId.equals(item.optString("id")))
                    removed = true;
                else if (item != null)
                    retained.put(item);
            }
            if (removed)
                write(retained);
            return removed;
        }
    }

    /**
     * Returns the live JSONObject from the array, so callers edit it in place and then write the
     * array that holds it.
     */
    private static JSONObject find(JSONArray array, String playlistId) {
        if (playlistId == null)
            return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && playlistId.equals(item.optString("id")))
                return item;
        }
        return null;
    }

    /**
     * Null rules become musicOnly false with empty include and exclude, and a negative duration
     * becomes 0. A put failure is swallowed, so the object may come back partly filled.
     */
    private static JSONObject encode(YouTubeRepository.Track track,
                                     YouTubeRepository.Rules rules) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", track.id)
                    .put("title", limit(track.title, 240))
                    .put("channel", limit(track.channel, 160))
                    .put("duration", Math.max(0L, track.durationSeconds))
                    .put("artwork", limit(track.artworkUrl, 1024))
                    .put("creator", limit(track.creatorUrl, 1024))
                    .put("musicOnly", rules != null && rules.musicOnly)
                    .put("include", limit(rules == null ? "" : rules.include, 300))
                    .put("exclude", limit(rules == null ? "" : rules.exclude, 300));
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Returns null when id or name is missing or empty, which makes list skip the record. Only the
     * first MAX_TRACKS_PER_PLAYLIST tracks are read; items whose id fails the 11-character pattern
     * are skipped, and missing fields take the defaults below.
     */
    private static Playlist decode(JSONObject object) {
        if (object == null)
            return null;
        String id = object.optString("id");
        String name = object.optString("name");
        if (id.isEmpty() || name.isEmpty())
            return null;
        List<Entry> entries = new ArrayList<>();
        JSONArray tracks = object.optJSONArray("tracks");
        if (tracks != null) {
            for (int i = 0; i < Math.min(tracks.length(), MAX_TRACKS_PER_PLAYLIST); i++) {
                JSONObject item = tracks.optJSONObject(i);
                if (item == null)
                    continue;
                String trackId = item.optString("id");
                if (!trackId.matches("[A-Za-z0-9_-]{11}"))
                    continue;
                YouTubeRepository.Track track = new YouTubeRepository.Track(
                        trackId,
                        item.optString("title", "YT video"),
                        item.optString("channel", "YT"),
                        Math.max(0L, item.optLong("duration", 0L)),
                        item.optString("artwork", ""),
                        item.optString("creator", ""));
                YouTubeRepository.Rules rules = new YouTubeRepository.Rules(
                        item.optBoolean("musicOnly", false),
                        item.optString("include", ""),
                        item.optString("exclude", ""));
                entries.add(new Entry(track, rules));
            }
        }
        return new Playlist(id, name, object.optLong("createdAtMs", 0L),
                object.optLong("updatedAtMs", 0L), entries);
    }

    private JSONArray read() {
        try {
            // A missing key reads as "[]"; unparsable stored text becomes an empty array, which
            // the next write then replaces.
            return new JSONArray(preferences.getString(KEY, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private void write(JSONArray array) {
        // apply updates the in-memory preferences at once and saves to disk in the background, so
        // the next read under the lock sees the change.
        preferences.edit().putString(KEY, array.toString()).apply();
    }

    private static String cleanName(String raw) {
        // Trims, collapses whitespace runs to one space, then cuts to 48 characters: "  Road
        // Trip " becomes "Road Trip".
        String value = limit((raw == null ? "" : raw.trim().replaceAll("\\s+", " ")), 48);
        if (value.isEmpty())
            throw new IllegalArgumentException("Enter a playlist name.");
        return value;
    }

    private static String limit(String value, int length) {
        if (value == null)
            return "";
        // Cuts by UTF-16 char count, so a surrogate pair at the boundary can be split.
        return value.length() > length ? value.substring(0, length) : value;
    }
}
