/* Stand-in HTTPS server, radio side (stubs/, on the tests' and the start's class path only): answers
 * Radio Browser's station search, the BBC's schedules, playable episodes, segments and programme pages,
 * and NTS's show archives, episodes and tracklists, from the data file, in the shapes that the app's
 * clients read. A BBC day is built from the station's slots for whichever date the request names. */
package standin;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInRadio {
    private static final ZoneId UK = ZoneId.of("Europe/London");
    private static final Pattern SCHEDULE = Pattern.compile("/v2/broadcasts/schedules/([a-z0-9_]+)/([0-9-]+)");
    private static final Pattern SEGMENTS = Pattern.compile("/v2/versions/([a-z0-9]+)/segments");
    private static final Pattern PROGRAMME = Pattern.compile("/programmes/([a-z0-9]+)\\.json");
    private static final Pattern NTS = Pattern.compile("/api/v2/shows/([a-z0-9_-]+)/episodes(?:/([a-z0-9_-]+)(/tracklist)?)?");
    private final JSONObject data, bbc;

    StandInRadio(JSONObject data) throws JSONException {
        this.data = data;
        bbc = data.getJSONObject("bbc");
    }

    /** The answer for a radio host, or null for an unknown path or id (404). */
    Object answer(String host, HttpUrl url) throws JSONException {
        String path = url.encodedPath();
        Matcher m;
        switch (host) {
            case "all.api.radio-browser.info": return path.equals("/json/stations/search") ? stations(url) : null;
            case "rms.api.bbc.co.uk":
                if ((m = SCHEDULE.matcher(path)).matches()) return schedule(m.group(1), m.group(2));
                if ((m = SEGMENTS.matcher(path)).matches()) return segments(m.group(1));
                return path.equals("/v2/programmes/playable") ? playable(url) : null;
            case "www.bbc.co.uk": return (m = PROGRAMME.matcher(path)).matches() ? programme(m.group(1)) : null;
            case "www.nts.live": return (m = NTS.matcher(path)).matches() ? nts(url, m.group(1), m.group(2), m.group(3) != null) : null;
            default: return null;
        }
    }

    /** Radio Browser: by name (contained) or tag (one of the tags), country, working rows only, most clicked first. */
    private JSONArray stations(HttpUrl url) throws JSONException {
        String name = url.queryParameter("name"), tag = url.queryParameter("tag"), country = url.queryParameter("countrycode");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray stations = data.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            JSONObject s = stations.getJSONObject(i);
            if (name != null && !s.getString("name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) continue;
            // A tag matches only when it equals one of the comma-separated tags, which Radio
            // Browser does only with tagExact=true; without that flag Radio Browser also matches
            // tags that merely contain the text.
            if (tag != null && !Arrays.asList(s.getString("tags").split(",")).contains(tag)) continue;
            if (country != null && !country.equals(s.getString("countrycode"))) continue;
            if ("true".equals(url.queryParameter("hidebroken")) && s.getInt("lastcheckok") != 1) continue;
            // url_resolved is a plain copy of url here. Radio Browser fills it with the stream
            // address it found by following playlist and redirect links.
            rows.add(new JSONObject(s.toString()).put("url_resolved", s.getString("url")));
        }
        int sign = "true".equals(url.queryParameter("reverse")) ? -1 : 1;
        // Rows are always ordered by click count, fewest first, or most first with reverse=true.
        // Any order parameter is ignored, whereas Radio Browser sorts by the field order names, by
        // name when it is absent.
        rows.sort((a, b) -> sign * Integer.compare(a.optInt("clickcount"), b.optInt("clickcount")));
        String limit = url.queryParameter("limit");
        // Any offset parameter is ignored, so the rows always start at the first match. Radio
        // Browser skips offset rows before applying limit.
        int size = Math.min(rows.size(), limit == null ? rows.size() : Integer.parseInt(limit));
        return new JSONArray(rows.subList(0, size));
    }

    /** A BBC station's day: each slot runs from its local time to the next one's, the last to midnight. */
    private JSONObject schedule(String code, String date) throws JSONException {
        JSONArray slots = bbc.getJSONObject("schedules").optJSONArray(code);
        LocalDate day;
        try { day = LocalDate.parse(date); } catch (DateTimeParseException e) { return null; }
        if (slots == null) return null;
        JSONArray rows = new JSONArray();
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            String start = day.atTime(LocalTime.parse(slot.getString("at"))).atZone(UK).toInstant().toString();
            String end = (i + 1 < slots.length() ? day.atTime(LocalTime.parse(slots.getJSONObject(i + 1).getString("at")))
                    : day.plusDays(1).atStartOfDay()).atZone(UK).toInstant().toString();
            JSONObject row = new JSONObject().put("service_id", code).put("start", start).put("end", end)
                    .put("titles", new JSONObject().put("primary", slot.getString("title")).put("secondary", slot.optString("subtitle")));
            if (slot.has("series")) row.put("container", new JSONObject().put("type", "brand").put("id", slot.getString("series"))
                    .put("title", slot.getString("title")));
            if (slot.has("episode")) row.put("urn", "urn:bbc:radio:episode:" + slot.getString("episode"));
            if (slot.has("version")) row.put("playable_item", new JSONObject().put("urn", "urn:bbc:radio:episode:" + slot.getString("episode"))
                    .put("id", slot.getString("version")).put("availability", new JSONObject().put("from", end)));
            rows.put(row);
        }
        return new JSONObject().put("data", rows);
    }

    /** A series' playable episodes, paged by limit and offset. */
    private JSONObject playable(HttpUrl url) throws JSONException {
        String series = String.valueOf(url.queryParameter("container"));
        JSONObject programme = bbc.getJSONObject("programmes").optJSONObject(series);
        if (programme == null) return null;
        JSONArray episodes = programme.getJSONArray("episodes"), page = new JSONArray();
        int offset = Integer.parseInt(url.queryParameter("offset")), limit = Integer.parseInt(url.queryParameter("limit"));
        for (int i = offset; i < Math.min(episodes.length(), offset + limit); i++) {
            JSONObject e = episodes.getJSONObject(i);
            page.put(new JSONObject().put("type", "playable_item").put("id", e.getString("version"))
                    .put("urn", "urn:bbc:radio:episode:" + e.getString("pid"))
                    .put("container", new JSONObject().put("id", series).put("title", programme.getString("title")))
                    .put("titles", new JSONObject().put("primary", programme.getString("title")).put("secondary", e.getString("title")))
                    .put("release", new JSONObject().put("date", e.getString("date")))
                    .put("duration", new JSONObject().put("label", e.getString("duration"))));
        }
        return new JSONObject().put("data", page).put("offset", offset).put("total", episodes.length());
    }

    private JSONObject segments(String version) throws JSONException {
        JSONArray credits = bbc.getJSONObject("segments").optJSONArray(version), rows = new JSONArray();
        if (credits == null) return null;
        for (int i = 0; i < credits.length(); i++) {
            JSONObject c = credits.getJSONObject(i);
            rows.put(new JSONObject().put("segment_type", "music").put("offset", new JSONObject().put("start", c.getInt("start")))
                    .put("titles", new JSONObject().put("primary", c.getString("artist")).put("secondary", c.getString("title"))));
        }
        return new JSONObject().put("data", rows);
    }

    /** An episode's programme page, naming its original broadcast as the canonical version. */
    private JSONObject programme(String pid) throws JSONException {
        JSONObject programmes = bbc.getJSONObject("programmes");
        for (java.util.Iterator<String> series = programmes.keys(); series.hasNext(); ) {
            JSONObject programme = programmes.getJSONObject(series.next());
            JSONArray episodes = programme.getJSONArray("episodes");
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject e = episodes.getJSONObject(i);
                if (!e.getString("pid").equals(pid)) continue;
                return new JSONObject().put("programme", new JSONObject().put("pid", pid).put("type", "episode")
                        .put("media_type", "audio").put("title", e.getString("title")).put("first_broadcast_date", e.getString("date"))
                        .put("display_title", new JSONObject().put("title", programme.getString("title")).put("subtitle", e.getString("title")))
                        .put("versions", new JSONArray().put(new JSONObject().put("pid", e.getString("original")).put("canonical", 1))));
            }
        }
        return null;
    }

    /** An NTS show's archive page, one episode, or its tracklist. */
    private JSONObject nts(HttpUrl url, String show, String alias, boolean tracklist) throws JSONException {
        JSONArray episodes = data.getJSONObject("nts").optJSONArray(show);
        if (episodes == null) return null;
        if (alias == null) {
            int offset = Integer.parseInt(url.queryParameter("offset")), limit = Integer.parseInt(url.queryParameter("limit"));
            JSONArray results = new JSONArray();
            for (int i = offset; i < Math.min(episodes.length(), offset + limit); i++) results.put(episode(show, episodes.getJSONObject(i)));
            return new JSONObject().put("results", results).put("metadata", new JSONObject().put("resultset",
                    new JSONObject().put("count", episodes.length()).put("offset", offset).put("limit", limit)));
        }
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject e = episodes.getJSONObject(i);
            if (!e.getString("episode").equals(alias)) continue;
            if (!tracklist) return episode(show, e);
            JSONArray tracks = e.getJSONArray("tracklist"), results = new JSONArray();
            for (int t = 0; t < tracks.length(); t++) {
                results.put(new JSONObject().put("artist", tracks.getJSONArray(t).getString(0)).put("title", tracks.getJSONArray(t).getString(1)));
            }
            return new JSONObject().put("results", results);
        }
        return null;
    }

    private static JSONObject episode(String show, JSONObject e) throws JSONException {
        return new JSONObject().put("status", "published").put("show_alias", show).put("episode_alias", e.getString("episode"))
                .put("name", e.getString("name")).put("broadcast", e.getString("broadcast"));
    }
}
