/*
 * Keeps the app's Radar data in one SharedPreferences file: stations with their shows, starred
 * station ids, favourite show links and saved finds. Each list is stored as a JSON array string
 * under its own key. Readers parse the whole array into immutable value objects. Each change to a
 * list reads the current list, edits it in memory and writes the whole array back.
 * Read-modify-write sequences hold one static lock, and nested calls such as putShow into
 * putStation re-enter it. Stored JSON that no longer parses or validates raises
 * IllegalStateException and leaves the saved text as it was.
 */
package uk.fendetro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local storage of Radar stations, favourites and saved finds in SharedPreferences. */
final class RadarStore {
    static final String FILE = "fendetro_music_radar";
    private static final String STATIONS = "stations_v1";
    private static final String STARS = "favourites_v1";
    private static final String SHOW_STARS = "favourite_shows_v1";
    private static final String FINDS = "finds_v1";
    private static final String COMPACT = "compact_v1";
    /**
     * Static, so every RadarStore instance in the process shares it, even when built on different
     * SharedPreferences. Java monitors are re-entrant, which lets locked methods call each other.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    RadarStore(Context context) {
        this(context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE));
    }

    /**
     * Takes the preferences directly, so a caller can supply any SharedPreferences instance
     * instead of the named private file.
     */
    RadarStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Trims input and treats null as empty. Length is checked after trimming, so with a limit of
     * 90 a value of 85 characters plus 10 surrounding spaces passes, while 91 real characters
     * throw.
     */
    private static String clean(String value, int limit) {
        String result = value == null ? "" : value.trim();
        if (result.length() > limit)
            throw new IllegalArgumentException("Use at most " + limit + " characters.");
        return result;
    }

    /**
     * Keeps a supplied id, while null or empty gets a fresh random UUID. This is how new stations,
     * shows and finds receive ids.
     */
    private static String id(String supplied) {
        return supplied == null || supplied.isEmpty() ? UUID.randomUUID().toString() : supplied;
    }

    /**
     * Parses the stored array into a new ArrayList. Each element goes through Station.from and so
     * through the constructor's validation.
     */
    List<Station> stations() {
        synchronized (LOCK) {
            String raw = prefs.getString(STATIONS, null);
            // With no stored key, the built-in starter catalogue is returned, and it reaches
            // storage only when a later change writes the list.
            if (raw == null) return RadarCatalogue.starters();
            // A JSON or validation error becomes IllegalStateException, and nothing here writes,
            // so the unreadable text stays in preferences.
            try {
                JSONArray items = new JSONArray(raw);
                List<Station> result = new ArrayList<>();
                for (int i = 0; i < items.length(); i++)
                    result.add(Station.from(items.getJSONObject(i)));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IllegalStateException("Could not read Radar stations. Your data has been kept.", e);
            }
        }
    }
    /**
     * Same pattern as stations, except an absent key reads as an empty array, so there is no
     * starter set.
     */
    List<Find> finds() {
        synchronized (LOCK) {
            try {
                JSONArray items = new JSONArray(prefs.getString(FINDS, "[]"));
                List<Find> result = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) result.add(Find.from(items.getJSONObject(i)));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IllegalStateException("Could not read saved finds. Your data has been kept.", e);
            }
        }
    }
    /**
     * Every caller holds LOCK and passes the full list it just read. The whole write is rejected
     * if two stations share a live-link key or if any show page key appears twice across all
     * stations, so nothing is saved on a clash.
     */
    private void writeStations(List<Station> stations) {
        JSONArray stationItems = new JSONArray();
        Set<String> liveKeys = new HashSet<>();
        Set<String> showKeys = new HashSet<>();
        try {
            for (Station station : stations) {
                // Stations without a live link skip the live check, since several may have an
                // empty one.
                if (!station.live.isEmpty() && !liveKeys.add(RadarLinks.key(station.live)))
                    throw new IllegalArgumentException("Station already added. Choose Add show on its card.");
                for (Show show : station.shows)
                    if (!showKeys.add(RadarLinks.key(show.page)))
                        throw new IllegalArgumentException("This show page is already on Radar.");
                stationItems.put(station.json());
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following read inside the lock sees the new array.
            prefs.edit().putString(STATIONS, stationItems.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException("Could not save stations.", e);
        }
    }

    /**
     * Copied because the set returned by getStringSet must not be modified; callers edit the copy
     * and store it back.
     */
    Set<String> favourites() {
        return new HashSet<>(prefs.getStringSet(STARS, Collections.emptySet()));
    }

    /**
     * Flips the star for a station that still exists and returns the new state: true when it was
     * just starred, false when unstarred.
     */
    boolean toggleFavourite(String id) {
        synchronized (LOCK) {
            if (stations().stream().noneMatch(station -> station.id.equals(id)))
                throw new IllegalArgumentException("This station is no longer on Radar.");
            Set<String> set = favourites();
            // remove returns false when the id was absent, and that is the case where the id is
            // added instead.
            if (!set.remove(id)) set.add(id);
            prefs.edit().putStringSet(STARS, set).apply();
            return set.contains(id);
        }
    }

    /**
     * Keyed by each link's show key, in stored order. If two stored entries share a key, the later
     * one replaces the value while the key keeps its first position.
     */
    Map<String, ShowLink> favouriteShows() {
        synchronized (LOCK) {
            try {
                JSONArray items = new JSONArray(prefs.getString(SHOW_STARS, "[]"));
                Map<String, ShowLink> result = new LinkedHashMap<>();
                for (int i = 0; i < items.length(); i++) {
                    ShowLink favourite = ShowLink.from(items.getJSONObject(i));
                    result.put(favourite.key, favourite);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IllegalStateException("Could not read favourite shows. Your data has been kept.", e);
            }
        }
    }

    /**
     * Adds the link if absent or removes it if present, and returns true when it ends up added.
     */
    boolean toggleShow(ShowLink show) {
        return updateShow(show, true);
    }

    /**
     * Adds the link if absent but never removes it. Returns false without writing when it was
     * already saved.
     */
    boolean saveFavouriteShow(ShowLink show) {
        return updateShow(show, false);
    }

    /**
     * Removes any entry with the same key first, so the map then holds only the others. When
     * adding, the new link is written at the front and the rest follow in their old order. When
     * toggling off, only the others are written.
     */
    private boolean updateShow(ShowLink show, boolean toggle) {
        synchronized (LOCK) {
            Map<String, ShowLink> shows = favouriteShows();
            boolean added = shows.remove(show.key) == null;
            if (!added && !toggle) return false;
            try {
                JSONArray items = new JSONArray();
                if (added) {
                    // The count excludes the new link, so 499 saved allows a 500th and 500 saved
                    // rejects.
                    if (shows.size() >= 500)
                        throw new IllegalArgumentException("Radar holds up to 500 favourite shows.");
                    items.put(show.json());
                }
                for (ShowLink item : shows.values()) items.put(item.json());
                prefs.edit().putString(SHOW_STARS, items.toString()).apply();
                return added;
            } catch (JSONException e) {
                throw new IllegalStateException("Could not update favourite shows.", e);
            }
        }
    }

    /**
     * Until the user chooses, compact mode defaults from the column count: 7 or more columns give
     * true, 6 or fewer give false.
     */
    boolean compact(int columns) {
        return prefs.getBoolean(COMPACT, columns > 6);
    }

    void setCompact(boolean compact) {
        prefs.edit().putBoolean(COMPACT, compact).apply();
    }

    /**
     * Replaces the station with the same id in place, or appends a new one. It then writes through
     * writeStations, which repeats the duplicate checks over the whole list.
     */
    void putStation(Station station) {
        synchronized (LOCK) {
            List<Station> stations = stations();
            // The station-key check runs only when the live link is non-empty and is new or
            // changed for this id, so re-saving an unchanged station skips it. A matching key on
            // any other station id is rejected.
            if (!station.live.isEmpty()
                    && stations.stream().noneMatch(item -> item.id.equals(station.id)
                            && item.live.equals(station.live))) {
                String key = RadarLinks.stationKey(station.live);
                if (stations.stream().anyMatch(item -> !item.id.equals(station.id)
                        && key.equals(RadarLinks.stationKey(item.live))))
                    throw new IllegalArgumentException("Station already added. Choose Add show on its card.");
            }
            // Replacement keeps the list size, so the 100-station cap applies only to additions.
            for (int i = 0; i < stations.size(); i++) if (stations.get(i).id.equals(station.id)) {
                stations.set(i, station);
                writeStations(stations);
                return;
            }
            if (stations.size() >= 100)
                throw new IllegalArgumentException("Radar holds up to 100 stations.");
            stations.add(station);
            writeStations(stations);
        }
    }

    /**
     * With favourite true, the station moves to the front of the list. With false, it is removed
     * from the list and its star, if any, is dropped. An unknown id throws without writing.
     */
    void changeStation(String id, boolean favourite) {
        synchronized (LOCK) {
            List<Station> stations = stations();
            for (int i = 0; i < stations.size(); i++) if (stations.get(i).id.equals(id)) {
                Station station = stations.remove(i);
                if (favourite) stations.add(0, station);
                writeStations(stations);
                // The star is cleared only after the station list has been written, so a write
                // that throws leaves the star in place.
                if (!favourite) {
                    Set<String> set = favourites();
                    if (set.remove(id)) prefs.edit().putStringSet(STARS, set).apply();
                }
                return;
            }
            throw new IllegalArgumentException("This station is no longer on Radar.");
        }
    }

    /**
     * Replaces the show with the same id or appends a new one. The rebuilt station is then saved
     * through putStation, which re-enters LOCK and reloads the list.
     */
    void putShow(String stationId, Show show) {
        synchronized (LOCK) {
            for (Station station : stations()) if (station.id.equals(stationId)) {
                List<Show> items = new ArrayList<>(station.shows);
                for (int i = 0; i < items.size(); i++) if (items.get(i).id.equals(show.id)) {
                    items.set(i, show);
                    putStation(station.withShows(items));
                    return;
                }
                // Checked only for new shows, so 49 existing shows allow a 50th.
                if (items.size() >= 50)
                    throw new IllegalArgumentException("A station holds up to 50 shows.");
                items.add(show);
                putStation(station.withShows(items));
                return;
            }
            throw new IllegalArgumentException("Choose a station first.");
        }
    }

    /**
     * Moves the chosen show to the front of its station's list. If either the station or the show
     * is missing, the loop ends and the method throws.
     */
    void preferShow(String stationId, String showId) {
        synchronized (LOCK) {
            for (Station station : stations()) if (station.id.equals(stationId)) {
                List<Show> items = new ArrayList<>(station.shows);
                for (int i = 0; i < items.size(); i++) if (items.get(i).id.equals(showId)) {
                    items.add(0, items.remove(i));
                    putStation(station.withShows(items));
                    return;
                }
            }
            throw new IllegalArgumentException("This show is no longer on Radar.");
        }
    }

    /**
     * Drops the show with that id. withShows builds a new Station, so its constructor rules are
     * checked again.
     */
    void removeShow(String stationId, String showId) {
        synchronized (LOCK) {
            for (Station station : stations()) if (station.id.equals(stationId)) {
                List<Show> items = new ArrayList<>(station.shows);
                items.removeIf(show -> show.id.equals(showId));
                // A station must keep a live link or at least one show, matching the Station
                // constructor, and this message names what to do instead.
                if (station.live.isEmpty() && items.isEmpty())
                    throw new IllegalArgumentException("Add a station link first or remove this station.");
                putStation(station.withShows(items));
                return;
            }
        }
    }
    /**
     * Saves a new find or updates one by id, and returns the find that storage now holds. A find
     * that sameAs matches to a different stored entry is not saved twice. For a new find the
     * existing entry is returned unchanged, and for an edit the call throws.
     */
    Find putFind(Find found) {
        synchronized (LOCK) {
            List<Find> finds = finds();
            int current = -1;
            Find duplicate = null;
            for (int i = 0; i < finds.size(); i++) {
                Find item = finds.get(i);
                if (item.id.equals(found.id)) current = i;
                else if (item.sameAs(found)) duplicate = item;
            }
            if (duplicate != null) {
                if (current >= 0) throw new IllegalArgumentException("That track is already saved.");
                return duplicate;
            }
            if (current >= 0) finds.set(current, found);
            else {
                if (finds.size() >= 500)
                    throw new IllegalArgumentException("Saved finds holds up to 500 entries.");
                // New finds go to the front, so the stored list runs newest first. The 500 cap
                // counts existing entries only.
                finds.add(0, found);
            }
            writeFinds(finds);
            return found;
        }
    }
    /**
     * An id that matches nothing still rewrites the same list.
     */
    void removeFind(String id) {
        synchronized (LOCK) {
            List<Find> finds = finds();
            finds.removeIf(item -> item.id.equals(id));
            writeFinds(finds);
        }
    }

    /**
     * Callers hold LOCK and pass the complete list, which replaces the stored array.
     */
    private void writeFinds(List<Find> finds) {
        try {
            JSONArray items = new JSONArray();
            for (Find item : finds) items.put(item.json());
            prefs.edit().putString(FINDS, items.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException("Could not save your find.", e);
        }
    }

    /**
     * Immutable station record. The constructor normalises every field and requires a name plus
     * either a live link or a show.
     */
    static final class Station {
        final String id, name, live, note, tracks;
        final List<Show> shows;

        Station(String id, String name, String live, String note, String tracks, List<Show> shows) {
            this.id = RadarStore.id(id);
            this.name = clean(name, 90);
            this.live = RadarLinks.url(live);
            this.note = clean(note, 180);
            this.tracks = RadarLinks.url(tracks);
            // Copied and wrapped, so later changes to the caller's list do not reach the station;
            // edits go through withShows.
            this.shows = Collections.unmodifiableList(new ArrayList<>(shows));
            if (this.name.isEmpty()) throw new IllegalArgumentException("Enter a station name.");
            if (this.live.isEmpty() && shows.isEmpty())
                throw new IllegalArgumentException("Add a station link or a show with a catch-up page.");
        }

        Station withShows(List<Show> replacement) { return new Station(id, name, live, note, tracks, replacement); }
        /**
         * True only for a non-empty live link on one particular host. Find.mark refuses such
         * stations.
         */
        boolean unsigned() { return !live.isEmpty() && RadarLinks.host(live).equals("streamit2.me"); }

        JSONObject json() throws JSONException {
            JSONArray items = new JSONArray();
            for (Show show : shows) items.put(show.json());
            return new JSONObject().put("id", id).put("name", name).put("live", live).put("note", note)
                    .put("tracks", tracks).put("shows", items);
        }

        /**
         * Missing live, note or tracks read as empty strings through optString. id, name and shows
         * are required and throw JSONException if absent.
         */
        static Station from(JSONObject value) throws JSONException {
            JSONArray raw = value.getJSONArray("shows"); List<Show> shows = new ArrayList<>();
            for (int i = 0; i < raw.length(); i++) shows.add(Show.from(raw.getJSONObject(i)));
            return new Station(value.getString("id"), value.getString("name"), value.optString("live"),
                    value.optString("note"), value.optString("tracks"), shows);
        }
    }

    /**
     * Favourite show entry keyed by the show key of its normalised page. updateShow and
     * favouriteShows compare entries by this key.
     */
    static final class ShowLink {
        final String station, name, page, key; final boolean episode;
        ShowLink(String station, String name, String page, boolean episode) {
            this.station = clean(station, 90); this.name = clean(name, 160); this.page = RadarLinks.url(page);
            if (this.station.isEmpty() || this.name.isEmpty() || this.page.isEmpty())
                throw new IllegalArgumentException("This show has no page to save.");
            key = RadarLinks.showKey(this.page); this.episode = episode;
        }
        /**
         * Builds a link from a saved station and show, with episode false.
         */
        ShowLink(Station station, Show show) { this(station.name, show.name, show.page, false); }
        JSONObject json() throws JSONException { return new JSONObject().put("station", station)
                .put("name", name).put("page", page).put("episode", episode); }
        static ShowLink from(JSONObject value) throws JSONException { return new ShowLink(value.getString("station"),
                value.getString("name"), value.getString("page"), value.optBoolean("episode")); }
    }

    /**
     * Show on a station. After normalisation it needs a name and a page, while tracks may be
     * empty.
     */
    static final class Show {
        final String id, name, page, tracks;
        Show(String id, String name, String page, String tracks) {
            this.id = RadarStore.id(id); this.name = clean(name, 120); this.page = RadarLinks.url(page);
            this.tracks = RadarLinks.url(tracks);
            if (this.name.isEmpty() || this.page.isEmpty())
                throw new IllegalArgumentException("Enter a show name and its show or catch-up page.");
        }
        JSONObject json() throws JSONException { return new JSONObject().put("id", id).put("name", name)
                .put("page", page).put("tracks", tracks); }
        static Show from(JSONObject value) throws JSONException { return new Show(value.getString("id"),
                value.getString("name"), value.getString("page"), value.optString("tracks")); }
    }

    /**
     * Saved find, either a live mark or a track, link or note. time and live are stored as given.
     */
    static final class Find {
        final String id, label, url, artist, title, note, offset; final long time; final boolean live;
        Find(String id, String label, String url, String artist, String title, String note,
                String offset, long time, boolean live) {
            this.id = RadarStore.id(id);
            this.label = clean(label, 300);
            this.url = RadarLinks.url(url);
            this.artist = clean(artist, 200);
            this.title = clean(title, 200);
            this.note = clean(note, 500);
            this.offset = RadarLinks.offset(offset);
            this.time = time; this.live = live;
            // A live mark may leave every content field blank, but other finds need at least one.
            // The label is required in both cases.
            if (!live && this.artist.isEmpty() && this.title.isEmpty() && this.note.isEmpty()
                    && this.offset.isEmpty() && this.url.isEmpty())
                throw new IllegalArgumentException("Add a track, link or note.");
            if (this.label.isEmpty()) throw new IllegalArgumentException("A source name is required.");
        }
        /**
         * Creates a live mark at the given time, labelled with the station name and pointing at
         * its live link. Stations without a live link, or those that unsigned reports, are
         * refused.
         */
        static Find mark(Station station, long when) {
            if (station.live.isEmpty() || station.unsigned())
                throw new IllegalArgumentException("Use a station with live radio.");
            return new Find(null, station.name, station.live, "", "", "", "", when, true);
        }
        String query() {
            return (artist + " " + title).trim();
        }
        /**
         * Decides duplicates for putFind. Live marks never match. Both finds must have the same
         * link key, and for links that isUnsignedTrack accepts, that alone is enough.
         */
        boolean sameAs(Find other) {
            if (live || other.live) return false;
            String sourceA = RadarLinks.key(url);
            String sourceB = RadarLinks.key(other.url);
            if (!sourceA.equals(sourceB)) return false;
            if (RadarLinks.isUnsignedTrack(url)) return true;
            // Otherwise artist and title must match ignoring case, and offsets must match exactly.
            // The note is compared only when artist and title are both blank, so two such finds
            // with notes "a" and "b" stay distinct.
            return artist.equalsIgnoreCase(other.artist)
                    && title.equalsIgnoreCase(other.title)
                    && offset.equals(other.offset)
                    && (!query().isEmpty() || note.equals(other.note));
        }
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("label", label).put("url", url)
                    .put("artist", artist).put("title", title).put("note", note)
                    .put("offset", offset).put("time", time).put("live", live);
        }
        static Find from(JSONObject value) throws JSONException {
            return new Find(value.getString("id"), value.getString("label"), value.optString("url"),
                    value.optString("artist"), value.optString("title"), value.optString("note"),
                    value.optString("offset"), value.getLong("time"), value.optBoolean("live"));
        }
    }
}
