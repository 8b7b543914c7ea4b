/*
 * Turns BBC Sounds JSON responses into a page of series episodes, a single canonical episode or a
 * list of music credits, and extracts series ids and episode ids from keys and URLs. Each parser
 * rejects oversized input and data whose ids, types or offsets do not match what the caller asked
 * for, and skips malformed rows instead of failing on them. Titles fall back through several JSON
 * fields, so a row is kept only when a usable show and title are present.
 */
package uk.fendetro.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** BBC Sounds metadata is untrusted remote JSON and is validated before use. */
final class BbcProgramme {
    /**
     * Largest number of items accepted in one series page; a larger page is rejected.
     */
    static final int PAGE = 30;
    private BbcProgramme() { }

    /**
     * Series id for keys of the form "bbc:<id>"; any other key gives the empty string.
     */
    static String series(RadarStore.ShowLink show) {
        return show.key.startsWith("bbc:") ? show.key.substring(4) : "";
    }

    /**
     * Empty input gives ""; otherwise only HTTPS on port 443 with no credentials and host
     * bbc.co.uk is accepted, on /sounds/play/<id> or /programmes/<id> with 8 to 16 lower-case
     * letters or digits. For "/programmes/abcd1234" the id is path segment 1, and under /sounds it
     * is segment 2. HttpUrl.get throws on text it cannot parse.
     */
    static String episodeId(String value) {
        if (value.isEmpty()) return "";
        HttpUrl url = HttpUrl.get(value);
        if (!url.isHttps() || url.port() != 443 || !url.username().isEmpty()
                || !url.password().isEmpty()
                || !"bbc.co.uk".equals(RadarLinks.host(value))
                || !url.encodedPath().matches("/(?:sounds/play|programmes)/[a-z0-9]{8,16}/?")) {
            return "";
        }
        return url.pathSegments().get(url.encodedPath().startsWith("/sounds/") ? 2 : 1);
    }

    private static JSONObject root(String raw) throws JSONException {
        // Caps the input at RadioJson.MAX_BYTES characters before parsing.
        if (raw.length() > RadioJson.MAX_BYTES) throw new JSONException("Programme data too large");
        return new JSONObject(raw);
    }

    static RadioProgramme.Episodes episodes(String raw, String series, int expectedOffset)
            throws JSONException {
        JSONObject root = root(raw);
        JSONArray data = root.getJSONArray("data");
        // A missing offset counts as matching, while a present one must equal the offset that was
        // requested.
        if (data.length() > PAGE || root.optInt("offset", expectedOffset) != expectedOffset) {
            throw new JSONException("Unexpected series page");
        }
        List<RadioProgramme.Episode> episodes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null || !"playable_item".equals(RadioJson.text(item, "type"))) continue;
            JSONObject container = item.optJSONObject("container");
            // Keeps only items whose container is the requested series.
            if (!series.equals(RadioJson.text(container, "id"))) continue;
            Matcher urn = BbcSchedule.EPISODE.matcher(RadioJson.text(item, "urn"));
            String id = RadioJson.text(item, "id");
            if (!urn.matches() || !BbcSchedule.PID.matcher(id).matches()) continue;
            JSONObject titles = item.optJSONObject("titles");
            String show = RadioJson.text(container, "title");
            // The show name falls back to the primary title; the episode title falls back to
            // entity_title, then secondary, then primary.
            if (show.isEmpty()) show = RadioJson.text(titles, "primary");
            String title = RadioJson.text(titles, "entity_title");
            if (title.isEmpty()) title = RadioJson.text(titles, "secondary");
            if (title.isEmpty()) title = RadioJson.text(titles, "primary");
            // Duplicate URNs keep their first occurrence.
            if (show.isEmpty() || title.isEmpty() || !seen.add(urn.group(1))) continue;
            episodes.add(new RadioProgramme.Episode(urn.group(1), id, show, title,
                    RadioProgramme.date(RadioJson.moment(item.optJSONObject("release"), "date")),
                    RadioJson.text(item.optJSONObject("duration"), "label")));
        }
        // The next offset counts every raw item, including skipped ones: offset 30 with 30 items
        // and total 75 gives 60, while a total of 60 gives -1. An empty page never reports more.
        int next = expectedOffset + data.length();
        boolean more = data.length() > 0 && next < root.optInt("total", 0);
        return new RadioProgramme.Episodes(episodes, more ? next : -1);
    }

    /**
     * Returns the first canonical version with a valid id, named after the requested episode, or
     * null when none exists; a programme that is not the requested audio episode throws.
     */
    static RadioProgramme.Episode original(String raw, String expected) throws JSONException {
        JSONObject programme = root(raw).getJSONObject("programme");
        if (!expected.equals(RadioJson.text(programme, "pid"))
                || !"episode".equals(RadioJson.text(programme, "type"))
                || !"audio".equals(RadioJson.text(programme, "media_type"))) {
            throw new JSONException("Unrelated programme");
        }
        JSONArray versions = programme.getJSONArray("versions");
        if (versions.length() > 64) throw new JSONException("Unexpected version list");
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.optJSONObject(i);
            if (version == null || version.optInt("canonical", 0) != 1) continue;
            String id = RadioJson.text(version, "pid");
            if (!BbcSchedule.PID.matcher(id).matches()) continue;
            JSONObject title = programme.optJSONObject("display_title");
            String show = RadioJson.text(title, "title");
            String episode = RadioJson.text(title, "subtitle");
            // Without a display title the show becomes "BBC Sounds", and the episode name falls
            // back to the programme title and then to the show name.
            if (show.isEmpty()) show = "BBC Sounds";
            if (episode.isEmpty()) episode = RadioJson.text(programme, "title");
            if (episode.isEmpty()) episode = show;
            return new RadioProgramme.Episode(expected, id, show, episode,
                    RadioProgramme.date(RadioJson.moment(programme,
                            "first_broadcast_date")), "");
        }
        return null;
    }

    /**
     * Keeps music segments whose two titles are non-empty and contain no "://"; the start offset
     * is -1 unless it is stored as an integer, and the returned list is unmodifiable.
     */
    static List<RadioProgramme.Credit> credits(String raw) throws JSONException {
        JSONArray data = root(raw).getJSONArray("data");
        if (data.length() > 1024) throw new JSONException("Too many credits");
        List<RadioProgramme.Credit> credits = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            if (row == null || !"music".equals(RadioJson.text(row, "segment_type"))) continue;
            JSONObject title = row.optJSONObject("titles");
            String primary = RadioJson.text(title, "primary");
            String secondary = RadioJson.text(title, "secondary");
            JSONObject offset = row.optJSONObject("offset");
            Object rawOffset = offset == null ? null : offset.opt("start");
            int seconds = rawOffset instanceof Integer ? (Integer) rawOffset : -1;
            if (!primary.isEmpty() && !secondary.isEmpty()
                    && !primary.contains("://") && !secondary.contains("://")) {
                credits.add(new RadioProgramme.Credit(primary, secondary, seconds));
            }
        }
        return Collections.unmodifiableList(credits);
    }
}
