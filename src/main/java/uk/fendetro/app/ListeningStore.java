/*
 * Persists saved episodes, saved creators and Explore tiles as one JSON object held under a single
 * SharedPreferences key, in a preferences file chosen by namespace. Each public method takes the
 * shared static lock, reads and parses the whole document, changes one array, then serialises the
 * whole document back. Inputs are normalised before the lock: ids are checked against strict
 * patterns, text is truncated, and creator URLs are canonicalised. Reads turn missing or
 * unparsable data into defaults or empty lists, while invalid arguments and full lists throw
 * IllegalArgumentException.
 */
package uk.fendetro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-private persistent storage for saved episodes, saved creators and
 * Explore tiles, kept as one JSON document in SharedPreferences.
 */
public final class ListeningStore {
    /**
     * Caps on list length, checked only when an entry with a new key would be appended, so
     * replacing an existing entry never fails at the cap.
     */
    public static final int MAX_EPISODES = 500;
    public static final int MAX_CREATORS = 100;
    public static final int MAX_TILES = 60;

    /**
     * The key under which the whole serialised document lives; every mutation rewrites this one
     * string.
     */
    private static final String DATA_KEY = "data_v1";
    private static final String PREFS_PREFIX = "fendetro_listening_store_";
    /**
     * Static, so every instance in the process, whatever its namespace, serialises through the
     * same monitor and no two read-modify-write cycles interleave.
     */
    private static final Object STORE_LOCK = new Object();
    private final SharedPreferences preferences;

    public ListeningStore(Context context) {
        this(context, "default");
    }

    /**
     * A null namespace becomes "default", and a name longer than 64 characters is cut to its first
     * 64 before the pattern check, so two long names sharing a prefix map to the same file; an
     * empty string fails the pattern and throws.
     */
    public ListeningStore(Context context, String namespace) {
        if (context == null) throw new IllegalArgumentException("Context is required.");
        String safeNamespace = bounded(namespace, 64, "default");
        if (!safeNamespace.matches("[A-Za-z0-9_.-]{1,64}")) throw new IllegalArgumentException("Invalid store namespace.");
        // The preferences file is named from the prefix plus the namespace, so each namespace
        // keeps a separate document, opened in private mode through the application context.
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_PREFIX + safeNamespace, Context.MODE_PRIVATE);
        synchronized (STORE_LOCK) {
            // Seeds empty episode and creator lists plus the built-in tiles only when no document
            // exists yet, so existing data survives construction.
            if (!preferences.contains(DATA_KEY)) write(defaultData());
        }
    }

    /**
     * Returns episodes newest first by savedAtMs, so saves at 2000 and 1000 come back in that
     * order. Any failure while decoding, such as a stored entry whose id no longer validates,
     * yields an empty list rather than skipping just that entry.
     */
    public List<SavedEpisode> listEpisodes() {
        synchronized (STORE_LOCK) {
            try {
                JSONArray source = read().getJSONArray("episodes");
                ArrayList<SavedEpisode> result = new ArrayList<SavedEpisode>();
                for (int i = 0; i < source.length(); i++) result.add(decodeEpisode(source.getJSONObject(i)));
                Collections.sort(result, (left, right) -> Long.compare(right.savedAtMs, left.savedAtMs));
                return Collections.unmodifiableList(result);
            } catch (Exception ignored) {
                return Collections.emptyList();
            }
        }
    }

    /**
     * The id is validated outside the try, so an invalid argument throws, while read or decode
     * errors inside the scan are swallowed and give null; the first entry with a matching id wins.
     */
    public SavedEpisode getEpisode(String videoId) {
        String safeId = videoId(videoId);
        synchronized (STORE_LOCK) {
            try {
                JSONArray source = read().getJSONArray("episodes");
                for (int i = 0; i < source.length(); i++) {
                    JSONObject object = source.getJSONObject(i);
                    if (safeId.equals(object.optString("id"))) return decodeEpisode(object);
                }
            } catch (Exception ignored) { }
        }
        return null;
    }

    public boolean isSaved(String videoId) { return getEpisode(videoId) != null; }

    /**
     * Upserts an episode keyed by its validated id. A new entry uses positionMs and the track
     * duration converted to milliseconds, and it is appended. An existing entry is replaced at the
     * same index, so the positionMs argument has no effect for it.
     */
    public void saveEpisode(YouTubeRepository.Track track, YouTubeRepository.Rules rules, long positionMs) {
        if (track == null) throw new IllegalArgumentException("Track is required.");
        String id = videoId(track.id);
        YouTubeRepository.Track safeTrack = safeTrack(track, id);
        YouTubeRepository.Rules safeRules = safeRules(rules);
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("episodes");
            if (source == null) source = new JSONArray();
            int index = indexBy(source, id, "id");
            // A full list rejects only new ids, so re-saving one of the 500 stored episodes still
            // succeeds.
            if (index < 0 && source.length() >= MAX_EPISODES) throw new IllegalArgumentException("Saved episode limit reached.");
            long now = System.currentTimeMillis();
            long safePosition = Math.max(0L, positionMs);
            long safeDuration = durationMs(safeTrack.durationSeconds);
            // For an existing entry whose stored savedAtMs is missing, the current time is used; a
            // negative stored value becomes 0.
            long savedAt = index >= 0 ? Math.max(0L, source.optJSONObject(index).optLong("savedAtMs", now)) : now;
            // An already saved episode keeps its stored progress and save time.
            if (index >= 0) {
                JSONObject previous = source.optJSONObject(index);
                safePosition = Math.max(0L, previous.optLong("positionMs", safePosition));
                safeDuration = Math.max(0L, previous.optLong("durationMs", safeDuration));
            }
            try {
                JSONObject encoded = encodeEpisode(safeTrack, safeRules, safePosition, safeDuration, savedAt, now);
                if (index < 0) source.put(encoded); else source.put(index, encoded);
                data.put("episodes", source);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a read made right after sees the new document.
                write(data);
            } catch (JSONException error) { throw new IllegalStateException("Could not save episode metadata.", error); }
        }
    }

    /**
     * Rebuilds the array without any entry carrying this id, and drops non-object elements too.
     * When the id is absent, the document is still rewritten unchanged.
     */
    public void removeEpisode(String videoId) {
        String id = videoId(videoId);
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("episodes");
            if (source == null) return;
            JSONArray updated = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject object = source.optJSONObject(i);
                if (object != null && !id.equals(object.optString("id"))) updated.put(object);
            }
            try { data.put("episodes", updated); write(data); } catch (JSONException ignored) { }
        }
    }

    public void updateProgressIfSaved(String videoId, long positionMs, long durationMs) {
        updateProgressIfSaved(videoId, positionMs, durationMs, -1L);
    }

    /**
     * Updates progress only for an episode that is already saved. With expectedSavedAtMs of 0 or
     * more, the stored savedAtMs must match exactly, so after the episode is removed and saved
     * again with a new save time the update is dropped; -1 skips the check.
     */
    public void updateProgressIfSaved(String videoId, long positionMs, long durationMs, long expectedSavedAtMs) {
        String id = videoId(videoId);
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("episodes");
            if (source == null) return;
            int index = indexBy(source, id, "id");
            if (index < 0) return;
            JSONObject object = source.optJSONObject(index);
            if (expectedSavedAtMs >= 0 && object.optLong("savedAtMs", -1L) != expectedSavedAtMs) return;
            // A non-positive duration argument keeps the stored one. Example: position 700000 with
            // duration 0 and a stored 600000 is clamped to 600000.
            long safeDuration = durationMs > 0 ? durationMs
                    : Math.max(0L, object.optLong("durationMs", 0L));
            long safePosition = Math.max(0L, positionMs);
            if (safeDuration > 0) safePosition = Math.min(safePosition, safeDuration);
            try {
                object.put("positionMs", safePosition).put("durationMs", Math.max(0L, safeDuration))
                        .put("updatedAtMs", System.currentTimeMillis());
                source.put(index, object); data.put("episodes", source); write(data);
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Example: with duration 600000, position 575000 leaves 25000 ms, which is within 30000, so it
     * returns 0; position 500000 is returned as is. An unsaved or zero-position episode also gives
     * 0.
     */
    public long resumePositionMs(String videoId) {
        SavedEpisode episode = getEpisode(videoId);
        if (episode == null || episode.positionMs <= 0) return 0;
        // Finished or nearly finished episodes start again from the beginning.
        if (episode.durationMs > 0 && (episode.positionMs >= episode.durationMs
                || episode.durationMs - episode.positionMs <= 30_000L)) return 0;
        return episode.positionMs;
    }

    /**
     * Creators come back in stored insertion order, and any decode failure empties the whole
     * result.
     */
    public List<SavedCreator> listCreators() {
        synchronized (STORE_LOCK) {
            try {
                JSONArray source = read().getJSONArray("creators");
                ArrayList<SavedCreator> result = new ArrayList<SavedCreator>();
                for (int i = 0; i < source.length(); i++) result.add(decodeCreator(source.getJSONObject(i)));
                return Collections.unmodifiableList(result);
            } catch (Exception ignored) { return Collections.emptyList(); }
        }
    }

    /**
     * safeCreatorUrl throws for null or over-300-character input, so an invalid URL raises an
     * error instead of returning false.
     */
    public boolean isCreatorSaved(String creatorUrl) {
        String url = safeCreatorUrl(creatorUrl);
        synchronized (STORE_LOCK) {
            JSONArray source = read().optJSONArray("creators");
            return source != null && indexBy(source, url, "url") >= 0;
        }
    }

    /**
     * Upserts by canonical URL. The name is cut to 160 characters, then trimmed, and a blank
     * result becomes "Creator".
     */
    public void saveCreator(String creatorUrl, String name, String artworkUrl) {
        String url = safeCreatorUrl(creatorUrl);
        String safeName = bounded(name, 160, "Creator").trim();
        if (safeName.isEmpty()) safeName = "Creator";
        String safeArtwork = YouTubeRepository.safeArtworkUrl(artworkUrl);
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("creators");
            if (source == null) source = new JSONArray();
            int index = indexBy(source, url, "url");
            if (index < 0 && source.length() >= MAX_CREATORS) throw new IllegalArgumentException("Saved creator limit reached.");
            try {
                JSONObject encoded = new JSONObject().put("url", url).put("name", safeName).put("artworkUrl", safeArtwork);
                if (index < 0) source.put(encoded); else source.put(index, encoded);
                data.put("creators", source); write(data);
            } catch (JSONException ignored) { }
        }
    }

    public void removeCreator(String creatorUrl) {
        String url = safeCreatorUrl(creatorUrl);
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("creators");
            if (source == null) return;
            JSONArray updated = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject object = source.optJSONObject(i);
                if (object != null && !url.equals(object.optString("url"))) updated.put(object);
            }
            try { data.put("creators", updated); write(data); } catch (JSONException ignored) { }
        }
    }

    /**
     * The stored array order is the display order that moveTile changes. decodeTile revalidates
     * each id, so one invalid stored id makes the whole list empty.
     */
    public List<ExploreTile> listTiles() {
        synchronized (STORE_LOCK) {
            try {
                JSONArray source = read().getJSONArray("tiles");
                ArrayList<ExploreTile> result = new ArrayList<ExploreTile>();
                for (int i = 0; i < source.length(); i++) result.add(decodeTile(source.getJSONObject(i)));
                return Collections.unmodifiableList(result);
            } catch (Exception ignored) { return Collections.emptyList(); }
        }
    }

    /**
     * Upserts by the validated tile id: the same id replaces the tile in place and keeps its
     * position, and a new id is appended.
     */
    public void putTile(ExploreTile tile) {
        if (tile == null) throw new IllegalArgumentException("Explore tile is required.");
        ExploreTile safeTile = safeTile(tile);
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("tiles");
            if (source == null) source = new JSONArray();
            int index = indexBy(source, safeTile.id, "id");
            if (index < 0 && source.length() >= MAX_TILES) throw new IllegalArgumentException("Explore tile limit reached.");
            try {
                JSONObject encoded = encodeTile(safeTile);
                if (index < 0) source.put(encoded); else source.put(index, encoded);
                data.put("tiles", source); write(data);
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Only the sign of delta matters. Example: with tiles [a,b,c,d], moving b with delta 5 gives
     * from 1 and to 2, the list without b is [a,c,d], and inserting b at 2 yields [a,c,b,d].
     * Moving the last tile forward clamps to its own index and changes nothing.
     */
    public void moveTile(String tileId, int delta) {
        String id = tileId(tileId);
        if (delta == 0) return;
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("tiles");
            if (source == null) return;
            // Moves the tile one step in the direction of delta, clamped to the list bounds.
            int from = indexBy(source, id, "id"), to = Math.max(0, Math.min(source.length() - 1, from + (delta < 0 ? -1 : 1)));
            // An unknown id gives from -1; the computed target is ignored because this check
            // returns first.
            if (from < 0 || to == from) return;
            JSONObject moved = source.optJSONObject(from);
            JSONArray reordered = new JSONArray();
            for (int i = 0; i < source.length(); i++) if (i != from) reordered.put(source.opt(i));
            JSONArray result = new JSONArray();
            // Runs one step past the shortened list, so a tile whose target is the final index is
            // still appended.
            for (int i = 0; i <= reordered.length(); i++) {
                if (i == to) result.put(moved);
                if (i < reordered.length()) result.put(reordered.opt(i));
            }
            try { data.put("tiles", result); write(data); } catch (JSONException ignored) { }
        }
    }

    public void removeTile(String tileId) {
        String id = tileId(tileId);
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            JSONArray source = data.optJSONArray("tiles");
            if (source == null) return;
            JSONArray updated = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject object = source.optJSONObject(i);
                if (object != null && !id.equals(object.optString("id"))) updated.put(object);
            }
            try { data.put("tiles", updated); write(data); } catch (JSONException ignored) { }
        }
    }

    /**
     * Restores the built-in tiles and drops custom ones and any reordering, while leaving episodes
     * and creators untouched.
     */
    public void resetTiles() {
        synchronized (STORE_LOCK) {
            JSONObject data = read();
            try { data.put("tiles", defaults()); write(data); } catch (JSONException ignored) { }
        }
    }

    /**
     * Missing or unparsable stored text gives a fresh default document, and the next write then
     * replaces the stored text with it.
     */
    private JSONObject read() {
        String serialized = preferences.getString(DATA_KEY, null);
        if (serialized != null) try { return new JSONObject(serialized); } catch (JSONException ignored) { }
        return defaultData();
    }

    private void write(JSONObject data) { preferences.edit().putString(DATA_KEY, data.toString()).apply(); }

    /**
     * Builds the document with the three arrays that the list methods expect; getJSONArray there
     * throws if any array is absent.
     */
    private static JSONObject defaultData() {
        try { return new JSONObject().put("episodes", new JSONArray()).put("creators", new JSONArray()).put("tiles", defaults()); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * Each row holds id, title, search query, musicOnly and the color int. The casts choose the
     * boolean and int overloads of JSONObject.put.
     */
    private static JSONArray defaults() {
        JSONArray tiles = new JSONArray();
        Object[][] rows = {
                {"ai-tech", "AI & Tech", "AI technology", false, -13408513}, {"wes-roth", "Wes Roth", "Wes Roth", false, -13070789},
                {"podcasts", "Podcasts", "podcasts", false, -12929308}, {"interviews", "Interviews", "music interviews", false, -6075996},
                {"science", "Science", "science documentary", false, -12031926}, {"history", "History", "history documentary", false, -10040116},
                {"music-learning", "Music learning", "music theory lesson", false, -8343142}, {"new-music", "New music", "new music", true, -10453621},
                {"rock", "Rock", "rock music", true, -9146037}, {"soul", "Soul", "soul music", true, -12804007},
                {"jazz", "Jazz", "jazz music", true, -10265400}, {"live-sessions", "Live sessions", "live music session", true, -11625297},
                {"instrumentals", "Instrumentals", "instrumental music", true, -8143150}, {"classical", "Classical", "classical music", true, -11513776},
                {"afrobeats", "Afrobeats", "Afrobeats", true, -13011419}, {"lofi", "Lo-fi", "lofi music", true, -8421505}
        };
        for (Object[] row : rows) try { tiles.put(new JSONObject().put("id", row[0]).put("title", row[1]).put("query", row[2])
                .put("musicOnly", (Boolean) row[3]).put("color", (Integer) row[4])); } catch (JSONException ignored) { }
        return tiles;
    }

    /**
     * The creator URL is canonicalised here, with blank input stored as "", because safeTrack
     * passes it through unchanged.
     */
    private static JSONObject encodeEpisode(YouTubeRepository.Track track, YouTubeRepository.Rules rules, long position,
            long duration, long savedAt, long updated) throws JSONException {
        return new JSONObject().put("id", track.id).put("title", bounded(track.title, 240, "Untitled"))
                .put("channel", bounded(track.channel, 160, "")).put("durationSeconds", Math.max(0L, track.durationSeconds))
                .put("artworkUrl", YouTubeRepository.safeArtworkUrl(track.artworkUrl)).put("creatorUrl", canonicalCreatorMetadata(track.creatorUrl))
                .put("musicOnly", rules.musicOnly).put("include", bounded(rules.include, 240, ""))
                .put("exclude", bounded(rules.exclude, 240, "")).put("positionMs", position).put("durationMs", duration)
                .put("savedAtMs", savedAt).put("updatedAtMs", updated);
    }

    /**
     * The id is revalidated, so a bad stored id throws and callers' catch blocks handle it.
     * Missing or negative times are read as 0.
     */
    private static SavedEpisode decodeEpisode(JSONObject object) {
        String id = videoId(object.optString("id"));
        YouTubeRepository.Track track = new YouTubeRepository.Track(id, object.optString("title", "Untitled"),
                object.optString("channel", ""), object.optLong("durationSeconds", 0L), object.optString("artworkUrl", ""),
                object.optString("creatorUrl", ""));
        YouTubeRepository.Rules rules = new YouTubeRepository.Rules(object.optBoolean("musicOnly"),
                object.optString("include", ""), object.optString("exclude", ""));
        return new SavedEpisode(track, rules, Math.max(0L, object.optLong("positionMs")), Math.max(0L, object.optLong("durationMs")),
                Math.max(0L, object.optLong("savedAtMs")), Math.max(0L, object.optLong("updatedAtMs")));
    }

    private static SavedCreator decodeCreator(JSONObject object) {
        return new SavedCreator(safeCreatorUrl(object.optString("url")), bounded(object.optString("name"), 160, "Creator"),
                YouTubeRepository.safeArtworkUrl(object.optString("artworkUrl")));
    }

    private static JSONObject encodeTile(ExploreTile tile) throws JSONException {
        return new JSONObject().put("id", tile.id).put("title", tile.title).put("query", tile.query)
                .put("musicOnly", tile.musicOnly).put("color", tile.color);
    }

    /**
     * Passes the decoded tile through safeTile, so stored tiles obey the same id and length rules
     * as new ones.
     */
    private static ExploreTile decodeTile(JSONObject object) {
        return safeTile(new ExploreTile(object.optString("id"), object.optString("title"), object.optString("query"),
                object.optBoolean("musicOnly"), object.optInt("color")));
    }

    /**
     * Builds the copy that is stored: text is truncated, a negative duration becomes 0, the
     * artwork URL is filtered, and the id is replaced by the validated one.
     */
    private static YouTubeRepository.Track safeTrack(YouTubeRepository.Track track, String id) {
        return new YouTubeRepository.Track(id, bounded(track.title, 240, "Untitled"), bounded(track.channel, 160, ""),
                Math.max(0L, track.durationSeconds), YouTubeRepository.safeArtworkUrl(track.artworkUrl), track.creatorUrl);
    }

    /**
     * A null rules argument stores musicOnly false with empty include and exclude terms.
     */
    private static YouTubeRepository.Rules safeRules(YouTubeRepository.Rules rules) {
        if (rules == null) return new YouTubeRepository.Rules(false, "", "");
        return new YouTubeRepository.Rules(rules.musicOnly, bounded(rules.include, 240, ""), bounded(rules.exclude, 240, ""));
    }

    private static ExploreTile safeTile(ExploreTile tile) {
        return new ExploreTile(tileId(tile.id), bounded(tile.title, 100, "Explore"), bounded(tile.query, 200, ""),
                tile.musicOnly, tile.color);
    }

    /**
     * After normalisation the id must be exactly 11 characters from letters, digits, '_' and '-';
     * anything else throws.
     */
    private static String videoId(String value) {
        String id = YouTubeRepository.normalizeVideoId(value);
        if (!id.matches("[A-Za-z0-9_-]{11}")) throw new IllegalArgumentException("Invalid video ID.");
        return id;
    }

    /**
     * The value is cut to 48 characters before trimming, then it must start with a letter or digit
     * followed by at most 47 of letters, digits, '.', '_' or '-'.
     */
    private static String tileId(String value) {
        String id = bounded(value, 48, "").trim();
        if (!id.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,47}")) throw new IllegalArgumentException("Invalid Explore tile ID.");
        return id;
    }

    /**
     * Blank creator metadata is stored as "" instead of throwing, unlike safeCreatorUrl, which is
     * used where a URL is a key.
     */
    private static String canonicalCreatorMetadata(String value) {
        return value == null || value.trim().isEmpty() ? "" : CreatorRepository.canonicalChannelUrl(value);
    }

    private static String safeCreatorUrl(String value) {
        if (value == null || value.length() > 300) throw new IllegalArgumentException("Invalid creator URL.");
        return CreatorRepository.canonicalChannelUrl(value);
    }

    /**
     * Null becomes the fallback, which is returned without truncation. Example: ("abcdef", 4, x)
     * gives "abcd".
     */
    private static String bounded(String value, int maximum, String fallback) {
        String result = value == null ? fallback : value;
        if (result.length() <= maximum) return result;
        return result.substring(0, maximum);
    }

    /**
     * Returns the index of the first object whose field equals expected, or -1; non-object
     * elements are skipped.
     */
    private static int indexBy(JSONArray array, String expected, String field) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && expected.equals(object.optString(field))) return i;
        }
        return -1;
    }

    /**
     * Example: 90 seconds gives 90000. Values above Long.MAX_VALUE / 1000 saturate at
     * Long.MAX_VALUE instead of overflowing, and values of 0 or less give 0.
     */
    private static long durationMs(long durationSeconds) {
        if (durationSeconds <= 0) return 0L;
        return durationSeconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : durationSeconds * 1000;
    }

    /**
     * Immutable snapshot of one stored entry, produced only by decoding, with all four times at
     * least 0.
     */
    public static final class SavedEpisode {
        public final YouTubeRepository.Track track;
        public final YouTubeRepository.Rules rules;
        public final long positionMs, durationMs, savedAtMs, updatedAtMs;
        public SavedEpisode(YouTubeRepository.Track track, YouTubeRepository.Rules rules, long position,
                long duration, long saved, long updated) {
            this.track = track; this.rules = rules; this.positionMs = position; this.durationMs = duration;
            this.savedAtMs = saved; this.updatedAtMs = updated;
        }
    }

    public static final class SavedCreator {
        public final String url, name, artworkUrl;
        public SavedCreator(String url, String name, String artworkUrl) { this.url = url; this.name = name; this.artworkUrl = artworkUrl; }
    }

    public static final class ExploreTile {
        public final String id, title, query; public final boolean musicOnly; public final int color;
        public ExploreTile(String id, String title, String query, boolean musicOnly, int color) {
            this.id = id; this.title = title; this.query = query; this.musicOnly = musicOnly; this.color = color;
        }
    }
}
