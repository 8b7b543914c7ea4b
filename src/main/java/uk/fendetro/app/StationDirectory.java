/*
 * Queries a public radio-station directory over HTTPS and turns its JSON reply into station
 * entries for the app. requestUrl checks the query and builds the search URL. search cancels any
 * earlier call, enqueues the request, reads the body under a size cap, runs parse and posts the
 * outcome to the main thread. parse drops rows by check status, country, name, homepage shape,
 * host and duplicate key. The shared active field makes sure only the latest uncancelled call
 * reaches its listener.
 */
package uk.fendetro.app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StationDirectory {
    interface Listener { void results(List<RadarStore.Station> stations, boolean failed); }
    /**
     * MAX_BYTES caps both the declared body length and the bytes actually buffered; MAX_ROWS is
     * sent as the limit parameter and also bounds the parse loop.
     */
    private static final int MAX_BYTES = 512 * 1024, MAX_ROWS = 80;
    /**
     * Matches a path whose last dotted name is a playlist or media extension, optionally followed
     * by more path, e.g. "/live/stream.mp3" or "/a.m3u8/index"; publicPage uses it to reject such
     * homepages.
     */
    private static final Pattern MEDIA = Pattern.compile("(?i).+\\.(?:m3u8?|pls|mp3|aacp?|flac|ogg|opus|wma|wav|mp4|m4a|asx|mpd)(?:/.*)?$");
    private static final Pattern TEXT_CONTROLS = Pattern.compile("[\\p{C}\\p{Zl}\\p{Zp}]+");
    private static final Pattern IP_OR_PRIVATE = Pattern.compile("(?:[0-9.]+|(?:.*\\.)?(?:localhost|lan|internal|local|localdomain|onion|invalid|arpa|home|test))");
    private final Call.Factory calls;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The call whose result may be delivered; deliver compares against it on the main looper, so a
     * superseded call's result is dropped.
     */
    private Call active;
    StationDirectory(Call.Factory calls) { this.calls = calls; }
    StationDirectory() { this(request -> Network.CLIENT.newCall(request)); }

    static HttpUrl requestUrl(String query, boolean tag, boolean uk) {
        String text = query.trim();
        // The trimmed query must be 2 to 80 characters, free of control, line and paragraph
        // separator characters, and must not contain "://"; otherwise the thrown message explains
        // the limits.
        if (text.length() < 2 || text.length() > 80 || TEXT_CONTROLS.matcher(text).find() || text.contains("://")) throw new IllegalArgumentException("Enter a name or genre of 2 to 80 characters.");
        // Tag searches lowercase the text; the directory orders by click count, descending, up to
        // MAX_ROWS rows.
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme("https").host("all.api.radio-browser.info")
                .addPathSegments("json/stations/search").addQueryParameter(tag ? "tag" : "name", tag ? text.toLowerCase(Locale.ROOT) : text)
                .addQueryParameter("hidebroken", "true").addQueryParameter("order", "clickcount")
                .addQueryParameter("reverse", "true").addQueryParameter("limit", String.valueOf(MAX_ROWS));
        // The country filter is also rechecked row by row in parse.
        if (uk) builder.addQueryParameter("countrycode", "GB");
        return builder.build();
    }

    /**
     * E.g. "Jazz FM" with uk true gives q="Jazz FM UK radio station listen live official site".
     */
    static String webSearch(String query, boolean uk) {
        return new HttpUrl.Builder().scheme("https").host("www.google.com").addPathSegment("search")
                .addQueryParameter("q", query.trim() + (uk ? " UK" : "") + " radio station listen live official site").build().toString();
    }

    void cancel() { if (active != null) { active.cancel(); active = null; } }

    void search(String query, boolean tag, boolean uk, Listener listener) {
        // Cancelling first means the older callback sees call != active and delivers nothing.
        cancel();
        Request request = new Request.Builder().url(requestUrl(query, tag, uk))
                .header("User-Agent", "BlackbirdRadioClub/0.8.1")
                .header("Accept", "application/json").build();
        active = calls.newCall(request);
        active.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) { deliver(call, null); }
            @Override public void onResponse(Call call, Response response) {
                List<RadarStore.Station> result = null;
                // try-with-resources closes the response on every path.
                try (Response ignored = response) {
                    ResponseBody body = response.body();
                    // An unknown length (-1) passes the first test; request(MAX_BYTES + 1) returns
                    // true when more than MAX_BYTES bytes can be buffered, so oversized bodies are
                    // refused. Any failure leaves result null.
                    if (response.isSuccessful() && body != null && body.contentLength() <= MAX_BYTES
                            && !body.source().request(MAX_BYTES + 1L))
                        result = parse(body.string(), uk);
                } catch (IOException | JSONException | RuntimeException ignored) { }
                deliver(call, result);
            }
            private void deliver(Call call, List<RadarStore.Station> result) {
                // active is cleared before the listener runs; a null result is reported as an
                // empty list with failed set to true.
                main.post(() -> { if (call == active && !call.isCanceled()) { active = null;
                    listener.results(result == null ? Collections.emptyList() : result, result == null); } });
            }
        });
    }

    static List<RadarStore.Station> parse(String json, boolean uk) throws JSONException {
        // Rechecked here for direct callers; this counts characters, not bytes.
        if (json.length() > MAX_BYTES) throw new JSONException("Station list too large");
        JSONArray array = new JSONArray(json); List<RadarStore.Station> result = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (int i = 0; i < Math.min(MAX_ROWS, array.length()); i++) {
            // Rows must have lastcheckok exactly 1; non-object rows are skipped.
            JSONObject item = array.optJSONObject(i); if (item == null || item.optInt("lastcheckok", 0) != 1) continue;
            String code = string(item, "countrycode").toUpperCase(Locale.ROOT); if (uk && !code.equals("GB")) continue;
            String name = string(item, "name"), homepage = string(item, "homepage");
            if (name.isEmpty() || name.length() > 90 || !homepage.regionMatches(true, 0, "https://", 0, 8)) continue;
            try {
                String page = RadarLinks.url(homepage);
                // A homepage with the same host and path as either stream URL is treated as a
                // stream, not a page.
                if (!publicPage(page) || pointsToStream(page, string(item, "url")) || pointsToStream(page, string(item, "url_resolved"))) continue;
                BbcStation bbc = BbcStation.fromPage(page);
                // BBC hosts that BbcStation does not recognise are dropped rather than listed as
                // generic stations.
                if (bbc == null && (RadarLinks.host(page).equals("bbc.co.uk") || RadarLinks.host(page).equals("bbc.com"))) continue;
                // The first row with a given key wins, which under click-count ordering is the
                // most clicked.
                if (!seen.add(RadarLinks.stationKey(page))) continue;
                // E.g. code "GB" and tags "jazz, soul" give the anchor "GB · jazz · soul"; tag
                // text longer than 84 characters is left out.
                String anchor = code.matches("[A-Z]{2}") ? code : "", tags = string(item, "tags").replaceAll("\\s*,\\s*", " · ");
                if (!tags.isEmpty() && tags.length() <= 84) anchor = anchor.isEmpty() ? tags : anchor + " · " + tags;
                result.add(bbc != null ? bbc.station() : new RadarStore.Station(null, name, page, anchor, "", Collections.emptyList()));
            } catch (IllegalArgumentException ignored) { }
        }
        return result;
    }

    private static String string(JSONObject item, String key) {
        // Missing or non-string values, and values holding any control character, become "".
        Object value = item.opt(key); if (!(value instanceof String)) return "";
        String text = ((String) value).trim(); return TEXT_CONTROLS.matcher(text).find() ? "" : text;
    }

    /**
     * Only host and encoded path are compared; scheme, port and query are ignored, and an
     * unparsable stream never matches.
     */
    private static boolean pointsToStream(String page, String stream) {
        if (stream.isEmpty()) return false;
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(stream); if (parsed == null) return false;
        okhttp3.HttpUrl site = okhttp3.HttpUrl.get(page);
        return site.host().equals(parsed.host()) && site.encodedPath().equals(parsed.encodedPath());
    }
    private static boolean publicPage(String page) {
        // Only the default HTTPS port passes, so an explicit other port rejects the page.
        okhttp3.HttpUrl url = okhttp3.HttpUrl.get(page); if (url.port() != 443 || IP_OR_PRIVATE.matcher(url.host()).matches()
                || MEDIA.matcher(url.encodedPath()).matches()) return false;
        // Query parameter names that look like credentials, in any case, reject the page.
        for (String name : url.queryParameterNames()) if (name.matches("(?i)token|access_token|auth|password|key|api_key|signature")) return false;
        return true;
    }

    private static final class Network {
        /**
         * Each lookup shuffles the resolved addresses; redirects are not followed, and connect,
         * read and whole-call timeouts bound every request.
         */
        static final OkHttpClient CLIENT = new OkHttpClient.Builder().dns(host -> { List<InetAddress> addresses = new ArrayList<>(Dns.SYSTEM.lookup(host));
                Collections.shuffle(addresses); return addresses; }).followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(true).connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS).build();
    }
}
