/*
 * Loads NTS show archives and episode tracklists from the nts.live v2 API and recognizes nts.live
 * show and episode page links. episodes builds a paged archive URL and hands parsePage to the
 * RadioJson client. tracks first re-fetches and verifies an episode whose date is empty, as for
 * episodes built by fromPage, then appends tracklist and parses the credits. Shows and episodes
 * are checked against one slug pattern, and text blanks any field containing "://".
 */
package uk.fendetro.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NtsProgramme implements RadioProgramme.Client {
    private static final int PAGE = 12;
    /**
     * A slug is one lowercase letter or digit followed by up to 159 lowercase letters, digits,
     * underscores or hyphens, so it is 1 to 160 characters long.
     */
    private static final String SLUG = "[a-z0-9][a-z0-9_-]{0,159}";
    private static final Pattern ALIAS = Pattern.compile(SLUG);
    /**
     * Matches /shows/<show> or /shows/<show>/episodes/<episode>, with an optional trailing slash;
     * group 1 is the show and group 2 is the episode or null.
     */
    private static final Pattern PAGE_URL = Pattern.compile(
            "/shows/(" + SLUG + ")(?:/episodes/(" + SLUG + "))?/?");

    private final RadioJson client;

    NtsProgramme() { this(new RadioJson()); }
    NtsProgramme(RadioJson client) { this.client = client; }
    static boolean slug(String value) { return ALIAS.matcher(value).matches(); }

    /**
     * Gives a match only for an https link on port 443 with no user name or password whose host,
     * per RadarLinks.host, is exactly nts.live. An empty string gives null, and HttpUrl.get throws
     * IllegalArgumentException on text it cannot parse.
     */
    private static Matcher path(String page) {
        if (page.isEmpty()) return null;
        HttpUrl url = HttpUrl.get(page);
        if (!url.isHttps() || url.port() != 443 || !url.username().isEmpty()
                || !url.password().isEmpty() || !RadarLinks.host(page).equals("nts.live")) {
            return null;
        }
        Matcher matcher = PAGE_URL.matcher(url.encodedPath());
        return matcher.matches() ? matcher : null;
    }

    static String series(String page) {
        Matcher matcher = path(page);
        // Only a show page yields the show slug; episode pages and unmatched links give "".
        return matcher != null && matcher.group(2) == null ? matcher.group(1) : "";
    }

    static RadioProgramme.Episode fromPage(String page) {
        Matcher matcher = path(page);
        // The episode is built from the link alone, with the title "Episode" and an empty date,
        // and the empty date makes tracks fetch and verify its details.
        return matcher == null || matcher.group(2) == null ? null
                : new RadioProgramme.Episode(
                        matcher.group(2), "", "NTS", "Episode", "", "", matcher.group(1));
    }

    private static HttpUrl.Builder archive(String show) {
        if (!slug(show)) throw new IllegalArgumentException("Invalid NTS show.");
        return new HttpUrl.Builder()
                .scheme("https")
                .host("www.nts.live")
                .addPathSegments("api/v2/shows")
                .addPathSegment(show)
                .addPathSegment("episodes");
    }

    @Override
    public void cancel() { client.cancel(); }

    @Override
    public int pageSize() {
        return PAGE;
    }

    @Override
    public void episodes(String ntsShow, int offset,
                         Consumer<RadioProgramme.Episodes> consumer) {
        // The bound is Integer.MAX_VALUE minus PAGE (2147483647 − 12), so adding up to 12 returned
        // rows in parsePage cannot overflow.
        if (offset < 0 || offset > 2_147_483_635) {
            throw new IllegalArgumentException("Invalid NTS page.");
        }
        HttpUrl url = archive(ntsShow)
                .addQueryParameter("limit", String.valueOf(PAGE))
                .addQueryParameter("offset", String.valueOf(offset))
                .build();
        client.get(url, body -> parsePage(body, ntsShow, offset),
                new RadioProgramme.Episodes(Collections.emptyList(), -1), consumer);
    }

    @Override
    public void tracks(RadioProgramme.Episode episode,
                       Consumer<RadioProgramme.Tracklist> consumer) {
        HttpUrl url = archive(episode.ntsShow).addPathSegment(episode.pid).build();
        if (!episode.date.isEmpty()) {
            loadTracks(url, episode, consumer);
            return;
        }

        // The fetched detail must be published, belong to the same show and carry the same pid, or
        // the parser throws a JSONException. The verified episode supplies the real title and
        // date.
        client.get(url, body -> {
            RadioProgramme.Episode verified =
                    parseEpisode(new JSONObject(body), episode.ntsShow);
            if (verified == null || !episode.pid.equals(verified.pid)) {
                throw new JSONException("Unrelated episode");
            }
            return verified;
        }, null, verified -> {
            if (verified == null) {
                consumer.accept(null);
            } else {
                loadTracks(url, verified, consumer);
            }
        });
    }

    private void loadTracks(HttpUrl url, RadioProgramme.Episode episode,
                            Consumer<RadioProgramme.Tracklist> consumer) {
        url = url.newBuilder().addPathSegment("tracklist").build();
        client.get(url, NtsProgramme::credits, Collections.<RadioProgramme.Credit>emptyList(),
                credits -> consumer.accept(credits == null ? null
                        : new RadioProgramme.Tracklist(episode, credits, false)));
    }

    private static RadioProgramme.Episode parseEpisode(JSONObject episode, String ntsShow) {
        // Episodes that are not marked published, or that are listed under another show alias, are
        // dropped.
        if (episode == null || !"published".equals(text(episode, "status"))
                || !ntsShow.equals(text(episode, "show_alias"))) return null;
        String pid = text(episode, "episode_alias");
        String title = text(episode, "name");
        if (!slug(pid) || title.isEmpty()) return null;
        String date = RadioProgramme.date(RadioJson.moment(episode, "broadcast"));
        return new RadioProgramme.Episode(
                pid, "", "NTS", title, date, "", ntsShow);
    }

    static RadioProgramme.Episodes parsePage(String json, String ntsShow, int offset)
            throws JSONException {
        JSONObject object = new JSONObject(json);
        JSONObject page = object.getJSONObject("metadata").getJSONObject("resultset");
        JSONArray rows = object.getJSONArray("results");
        // A page with more than PAGE rows, or with a reported offset other than the one requested,
        // is treated as malformed.
        if (rows.length() > PAGE || page.getInt("offset") != offset) {
            throw new JSONException("Unexpected NTS page");
        }
        Set<String> seen = new HashSet<>();
        List<RadioProgramme.Episode> episodes = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            RadioProgramme.Episode episode = parseEpisode(rows.optJSONObject(index), ntsShow);
            // Rejected rows and repeated pids are skipped, but they still count towards the next
            // offset.
            if (episode != null && seen.add(episode.pid)) episodes.add(episode);
        }
        // Offset 12 with 12 rows and count 30 gives 24. Offset 24 with 6 rows gives 30, which is
        // not below 30, so -1 marks the end. An empty page also gives -1.
        int next = offset + rows.length();
        return new RadioProgramme.Episodes(episodes,
                rows.length() > 0 && next < page.getInt("count") ? next : -1);
    }

    private static String text(JSONObject object, String field) {
        String value = RadioJson.text(object, field);
        // A URL in any field empties it, and parseEpisode and credits then drop that row because
        // they require those fields to be non-empty.
        return value.contains("://") ? "" : value;
    }

    static List<RadioProgramme.Credit> credits(String json) throws JSONException {
        JSONArray rows = new JSONObject(json).getJSONArray("results");
        // Tracklists over 1024 rows are refused, rows lacking either artist or title are skipped,
        // and the result is unmodifiable.
        if (rows.length() > 1_024) throw new JSONException("Too many NTS credits");
        List<RadioProgramme.Credit> credits = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            String artist = text(row, "artist");
            String track = text(row, "title");
            if (!artist.isEmpty() && !track.isEmpty()) {
                credits.add(new RadioProgramme.Credit(artist, track, -1));
            }
        }
        return Collections.unmodifiableList(credits);
    }
}
