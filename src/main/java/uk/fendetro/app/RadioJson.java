/*
 * Fetches one JSON document at a time from an allow-listed set of radio metadata hosts and hands
 * the decoded value to a callback on the main thread. Each get cancels the previous call. deliver
 * drops any result whose call is no longer the active one, so only the latest request reports
 * back. The static helpers read single string and timestamp fields, returning empty or null
 * instead of throwing.
 */
package uk.fendetro.app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, cancellable JSON reads for radio metadata APIs. */
final class RadioJson {
    /**
     * Matches control, format, unassigned, private-use and line or paragraph separator characters;
     * text containing any of them is discarded.
     */
    private static final Pattern UNSAFE =
            Pattern.compile("[\\p{C}\\p{Zl}\\p{Zp}]");
    static final int MAX_BYTES = 1_048_576;
    private final Call.Factory calls; private final Handler main = new Handler(Looper.getMainLooper());
    private Call active;

    RadioJson(Call.Factory calls) { this.calls = calls; }
    RadioJson() { this(request -> Network.CLIENT.newCall(request)); }
    void cancel() { if (active != null) { active.cancel(); active = null; } }

    <T> void get(HttpUrl url, Decoder<T> decoder, T missing, Consumer<T> done) {
        // Accepts only HTTPS on port 443 without credentials, to one of a short list of hosts, one
        // of them only under a fixed path prefix.
        if (!url.isHttps() || url.port() != 443 || !url.username().isEmpty() || !url.password().isEmpty()
                || !("rms.api.bbc.co.uk".equals(url.host()) || "www.bbc.co.uk".equals(url.host())
                || ("www.nts.live".equals(url.host()) && url.encodedPath().startsWith("/api/v2/shows/"))))
            throw new IllegalArgumentException("Expected a radio metadata address.");
        cancel();
        Request request = new Request.Builder().url(url)
                .header("User-Agent", "BlackbirdRadioClub/0.8.1")
                .header("Accept", "application/json").build();
        active = calls.newCall(request); active.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) { deliver(call, null); }
            @Override
            public void onResponse(Call call, Response response) {
                T value = null;
                try (response) {
                    ResponseBody body = response.body();
                    // Reads only when the declared length is at most MAX_BYTES (an unknown length,
                    // reported as -1, also passes) and the source cannot supply MAX_BYTES + 1
                    // bytes. A 404 yields the caller's missing value, and other outcomes deliver
                    // null.
                    if (response.isSuccessful() && body != null && body.contentLength() <= MAX_BYTES
                            && !body.source().request(MAX_BYTES + 1L))
                        value = decoder.decode(body.string());
                    else if (response.code() == 404) value = missing;
                } catch (IOException | JSONException | RuntimeException ignored) {
                    // Unreadable responses deliver whatever was decoded so far, usually null.
                }
                deliver(call, value);
            }
            // Posts to the main looper and calls done only while this call is still active and not
            // cancelled.
            private void deliver(Call call, T value) {
                main.post(() -> { if (call == active && !call.isCanceled()) {
                    active = null; done.accept(value);
                } });
            }
        });
    }

    interface Decoder<T> { T decode(String body) throws JSONException; }

    /**
     * Returns the trimmed string. The result is empty when the value is absent, not a string, over
     * 160 characters, or contains an UNSAFE character.
     */
    static String text(JSONObject source, String key) {
        Object value = source == null ? null : source.opt(key);
        if (!(value instanceof String raw)) return "";
        String text = raw.trim();
        return text.length() > 160 || UNSAFE.matcher(text).find() ? "" : text;
    }
    /**
     * Parses an ISO-8601 UTC instant. A missing key or unparsable text yields null.
     */
    static Instant moment(JSONObject source, String key) {
        if (source == null || !source.has(key)) return null;
        try { return Instant.parse(source.optString(key, "")); }
        catch (DateTimeException ignored) { return null; }
    }
    private static final class Network {
        /**
         * Redirects are off, so a response can only come from the host that passed the check in
         * get. Timeouts cap connecting at 5 s, each read at 8 s and the whole call at 12 s.
         */
        static final OkHttpClient CLIENT = new OkHttpClient.Builder()
                .followRedirects(false).followSslRedirects(false)
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS).build();
    }
}
