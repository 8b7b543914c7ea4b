/*
 * Wraps the NewPipe extractor to search YouTube, to turn a video ID or link into a playable audio
 * stream URL, and to choose artwork, all behind one lazily created process-wide instance. Building
 * that instance creates two OkHttp clients and registers the extractor client with NewPipe, and
 * the instance methods rely on that registration. Search results and resolved streams are filtered
 * by Rules (include and exclude terms plus a music-only flag) through matches and
 * cachedResultAllowed. Resolved streams are loaded by fetchResolved and held in resolvedCache
 * under the 11-character video ID, which invalidate clears. Media and artwork URLs from the
 * extractor are checked against fixed host families before they are stored or fetched.
 */
package uk.fendetro.app;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.ContentAvailability;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

public final class YouTubeRepository {
    /**
     * Sent on every media request, and on extractor requests that set no User-Agent of their own.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36";
    private static final String GOOGLEVIDEO_SUFFIX = ".googlevideo.com";
    /**
     * Five minutes (300000 ms), measured on the elapsed-realtime clock handed to the cache in the
     * constructor.
     */
    private static final long CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(5);
    private static final int CACHE_LIMIT = 64;
    /**
     * Fixed en/GB localization and GB content country, passed to NewPipe.init in the constructor.
     */
    private static final Localization LOCALIZATION = new Localization("en", "GB");
    private static final ContentCountry COUNTRY = new ContentCountry("GB");
    /**
     * Volatile so that the unlocked read in get() sees a fully built instance.
     */
    private static volatile YouTubeRepository instance;
    /**
     * Keyed only by the normalized video ID, so one entry serves every Rules value; resolve
     * re-applies the filters on each lookup.
     */
    private final ExpiringSingleFlightCache<String, CachedResolved> resolvedCache;
    /**
     * Used only for the extractor's own requests, through OkHttpDownloader.
     */
    private final OkHttpClient extractorClient;
    /**
     * Handed out by mediaClient() for fetching audio bytes; its interceptors enforce the
     * googlevideo host check.
     */
    private final OkHttpClient mediaClient;

    private YouTubeRepository() {
        // fetchResolved is the loader. SystemClock.elapsedRealtime is the clock, so expiry is not
        // moved by wall-clock changes.
        resolvedCache = new ExpiringSingleFlightCache<>(CACHE_LIMIT, CACHE_TTL_MS, SystemClock::elapsedRealtime, this::fetchResolved);
        // followSslRedirects(false) means redirects that switch between http and https are not
        // followed, while same-scheme redirects are.
        extractorClient = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(25L, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(false)
                .build();
        // The application interceptor overwrites the User-Agent once per call. The network
        // interceptor runs once per network hop, so each redirect target is checked as well.
        mediaClient = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(false)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", USER_AGENT)
                        .build()))
                .addNetworkInterceptor(chain -> {
                    Request request = chain.request();
                    // Throws IOException before connecting unless the hop is https, on no port or
                    // port 443, to googlevideo.com or a subdomain. This aborts the call and any
                    // redirect chain.
                    requireGoogleVideoUrl(request.url().uri().toString());
                    Response response = chain.proceed(request);
                    // Records only the host, status and content type, not the full URL with its
                    // query.
                    Diagnostics.event("audio", request.url().host() + " status=" + response.code()
                                    + " type=" + response.header("Content-Type", "unknown"));
                    Log.i("FendeTroNetwork", "audio host=" + request.url().host()
                            + " status=" + response.code()
                            + " type=" + response.header("Content-Type", "unknown"));
                    return response;
                })
                .build();
        // Runs once per instance, and get() builds only one instance.
        NewPipe.init(new OkHttpDownloader(extractorClient), LOCALIZATION, COUNTRY);
    }

    public static YouTubeRepository get() {
        // Double-checked locking: the unlocked read serves the common case, and the second read
        // under the lock stops two threads from both constructing.
        YouTubeRepository local = instance;
        if (local == null) {
            synchronized (YouTubeRepository.class) {
                local = instance;
                if (local == null) {
                    local = new YouTubeRepository();
                    instance = local;
                }
            }
        }
        return local;
    }

    public List<Track> search(String query, Rules rules) throws Exception {
        // Only the first page of matches is returned; the cursor and the suggestion are dropped.
        return searchPage(query, rules, null).tracks;
    }

    /**
     * Returns one page of tracks for a trimmed query, or the single linked video when the query is
     * an https YouTube link. Pass null for the first page and the previous page's next cursor
     * after that. A cursor whose query or Rules differ is rejected before any network call. Any
     * failure inside the try, including a missing YouTube service, is logged and replaced by one
     * generic IOException.
     */
    public SearchPage searchPage(String query, Rules rules, SearchCursor cursor) throws Exception {
        if (query == null || query.trim().isEmpty()) {
            throw new IOException("Enter a search phrase.");
        }
        String safeQuery = query.trim();
        // Null rules mean no filtering: not music-only, with no include or exclude terms.
        Rules safeRules = rules == null ? new Rules(false, "", "") : rules;
        // The comparison uses the trimmed query, so "  song " and "song" share cursors; Rules
        // terms are compared exactly as stored.
        if (cursor != null
                && (!safeQuery.equals(cursor.query)
                || safeRules.musicOnly != cursor.musicOnly
                || !safeRules.include.equals(cursor.include)
                || !safeRules.exclude.equals(cursor.exclude))) {
            throw new IOException("Search page does not match the current query and filters.");
        }
        try {
            String linkedVideoId;
            // An https query that is not a recognised video link, such as a channel link, falls
            // back to an ordinary text search instead of failing.
            try {
                linkedVideoId = isVideoLinkQuery(safeQuery) ? normalizeVideoId(safeQuery) : null;
            } catch (IllegalArgumentException ignored) {
                linkedVideoId = null;
            }
            if (linkedVideoId != null) {
                StreamInfo video = StreamInfo.getInfo(youtubeService(), "https://www.youtube.com/watch?v=" + linkedVideoId);
                String title = nullToEmpty(video.getName());
                String channel = nullToEmpty(video.getUploaderName());
                boolean musicLink = isMusicCategory(video.getCategory());
                // A linked video that fails the filters yields an empty page, not an error.
                if (!matches(title, channel, safeRules) || !cachedResultAllowed(musicLink, safeRules.musicOnly)) {
                    return new SearchPage(Collections.emptyList(), null, "");
                }
                // Link results carry no next cursor and no suggestion.
                return new SearchPage(Collections.singletonList(new Track(linkedVideoId, title, channel, video.getDuration(),
                        bestSafeThumbnail(video.getThumbnails()), video.getUploaderUrl())), null, "");
            }
            StreamingService service = youtubeService();
            // Filter names for the YouTube query-handler factory; music-only searches ask for
            // "music_songs" instead of "videos".
            List<String> contentFilters = safeRules.musicOnly
                    ? Collections.singletonList("music_songs")
                    : Collections.singletonList("videos");
            SearchExtractor extractor = service.getSearchExtractor(service.getSearchQHFactory().fromQuery(safeQuery, contentFilters, null));
            ListExtractor.InfoItemsPage<InfoItem> page;
            String suggestion = "";
            // Only the first page calls fetchPage and may carry a corrected-search suggestion;
            // later pages are loaded directly from the cursor's Page.
            if (cursor == null) {
                extractor.fetchPage();
                page = extractor.getInitialPage();
                try {
                    // The suggestion is best effort: a failure while reading it leaves it empty
                    // and does not fail the search.
                    suggestion = extractor.isCorrectedSearch() ? nullToEmpty(extractor.getSearchSuggestion()) : "";
                } catch (Exception ignored) {
                    suggestion = "";
                }
            } else {
                page = extractor.getPage(cursor.page);
            }
            List<Track> tracks = new ArrayList<>();
            // Duplicates are removed by video ID within this call only, so a video can reappear on
            // a later page.
            Set<String> seen = new HashSet<>();
            int pagesExamined = 0;
            while (true) {
                for (InfoItem item : page.getItems()) {
                    // Keeps only StreamInfoItems of VIDEO_STREAM or AUDIO_STREAM type that are not
                    // UPCOMING.
                    if (!(item instanceof StreamInfoItem)) continue;
                    StreamInfoItem stream = (StreamInfoItem) item;
                    StreamType streamType = stream.getStreamType();
                    if (streamType != StreamType.VIDEO_STREAM && streamType != StreamType.AUDIO_STREAM) continue;
                    if (stream.getContentAvailability() == ContentAvailability.UPCOMING) continue;
                    String id;
                    try {
                        // Items whose URL is not a recognised watch or short link are dropped
                        // silently.
                        id = normalizeVideoId(stream.getUrl());
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                    if (!seen.add(id)) continue;
                    String title = nullToEmpty(stream.getName());
                    String channel = nullToEmpty(stream.getUploaderName());
                    if (!matches(title, channel, safeRules)) continue;
                    tracks.add(new Track(id, title, channel, stream.getDuration(), bestSafeThumbnail(stream.getThumbnails()),
                            stream.getUploaderUrl()));
                    // Caps a page at 50 tracks. The break leaves only the inner loop, and the
                    // check below then returns because the list is non-empty.
                    if (tracks.size() >= 50) {
                        break;
                    }
                }
                pagesExamined++;
                // Stops once a page has yielded any track, the results run out, or two pages have
                // been read. For example, a first page whose items all fail the filters causes
                // exactly one extra fetch. The returned cursor points past the last page examined.
                if (!tracks.isEmpty() || tracks.size() >= 50 || !page.hasNextPage() || pagesExamined >= 2) {
                    SearchCursor next = page.hasNextPage() ? new SearchCursor(safeQuery, safeRules, page.getNextPage()) : null;
                    return new SearchPage(tracks, next, suggestion);
                }
                page = extractor.getPage(page.getNextPage());
            }
        } catch (Exception failure) {
            Diagnostics.failure("search-error", failure);
            // The cause goes only to Diagnostics.failure; callers always receive this fixed
            // message.
            throw new IOException("YT search failed. Check your connection and retry.");
        }
    }

    /**
     * Looks up the ID or link through the cache, then applies the current Rules to the cached
     * title, channel and music flag. An invalid ID throws IllegalArgumentException, not
     * IOException, because normalizeVideoId runs outside any wrapping. allowStaleFallback is
     * passed straight to the cache.
     */
    public Resolved resolve(String videoIdOrUrl, Rules rules, boolean allowStaleFallback) throws Exception {
        String id = normalizeVideoId(videoIdOrUrl);
        Rules safeRules = rules == null ? new Rules(false, "", "") : rules;
        CachedResolved cached = resolvedCache.get(id, allowStaleFallback);
        // The filters run on every call, after the lookup, because the cache key ignores Rules.
        if (!matches(cached.value.title, cached.value.channel, safeRules)) {
            throw new IOException("This item does not match the current filters.");
        }
        if (!cachedResultAllowed(cached.musicCategory, safeRules.musicOnly)) {
            throw new IOException("This item is not categorized as Music.");
        }
        return cached.value;
    }

    /**
     * Cache loader: fetches the stream info, picks one audio stream with AudioStreamSelector and
     * records its details. IOExceptions, including the no-stream and media-host errors raised
     * here, pass through with their own messages. Any other exception is logged and replaced by a
     * generic IOException.
     */
    private CachedResolved fetchResolved(String id) throws Exception {
        try {
            StreamInfo video = StreamInfo.getInfo(youtubeService(), "https://www.youtube.com/watch?v=" + id);
            String title = nullToEmpty(video.getName());
            String channel = nullToEmpty(video.getUploaderName());
            boolean musicCategory = isMusicCategory(video.getCategory());
            AudioStream selectedAudio = AudioStreamSelector.select(video.getAudioStreams());
            // Logged before the null check, so a failed selection is recorded too.
            Diagnostics.event("audio-track", AudioStreamSelector.diagnosticMetadata(selectedAudio));
            if (selectedAudio == null) {
                throw new IOException("No direct progressive MP4 or WebM audio stream is available.");
            }
            String url = selectedAudio.getUrl();
            // A stream URL that is not https to a googlevideo.com host fails here, before it can
            // enter the cache. The lower-cased host that is returned becomes sourceHost.
            String sourceHost = requireGoogleVideoUrl(url);
            String audioTrackId = nullToEmpty(selectedAudio.getAudioTrackId());
            String audioTrackType = selectedAudio.getAudioTrackType() == null
                    ? "" : selectedAudio.getAudioTrackType().name();
            String codec = nullToEmpty(selectedAudio.getCodec());
            String mimeType = nullToEmpty(selectedAudio.getFormat().getMimeType()).toLowerCase(java.util.Locale.ROOT);
            // Built only when every part is known; otherwise the key is empty. Either the track ID
            // or the track type may be empty, but not both. For example, itag 251, track ID
            // "en.4", type ORIGINAL, audio/webm, opus and 160000 give
            // "251:en.4:ORIGINAL:audio/webm:opus:160000".
            String formatKey = selectedAudio.getItag() > 0 && (!audioTrackId.isEmpty() || !audioTrackType.isEmpty())
                    && !codec.isEmpty() && selectedAudio.getBitrate() > 0 && !mimeType.isEmpty()
                    ? selectedAudio.getItag() + ":" + audioTrackId + ":" + audioTrackType + ":"
                    + mimeType + ":" + codec + ":" + selectedAudio.getBitrate()
                    : "";
            // The mime type stored here is the raw format value; only the format key uses the
            // lower-cased copy.
            Resolved resolved = new Resolved(
                    url,
                    selectedAudio.getFormat().getMimeType(),
                    title,
                    channel,
                    video.getDuration(),
                    sourceHost,
                    bestSafeThumbnail(video.getThumbnails()),
                    formatKey);
            // The save time uses the same elapsed-realtime clock as the cache.
            return new CachedResolved(resolved, SystemClock.elapsedRealtime(), musicCategory);
        } catch (IOException ioFailure) {
            throw ioFailure;
        } catch (Exception streamFailure) {
            Diagnostics.failure("resolve-error", streamFailure);
            throw new IOException("YT stream resolution failed. Check your connection and retry.");
        }
    }

    /**
     * Drops the cached stream and the format pins for the ID, so the next resolve fetches afresh.
     * Input that is not a valid ID or link is ignored.
     */
    public void invalidate(String videoIdOrUrl) {
        try {
            String id = normalizeVideoId(videoIdOrUrl);
            resolvedCache.invalidate(id);
            PlaybackFormatPins.clear(id);
        } catch (IllegalArgumentException ignored) {
            // Invalid URLs cannot contain a cacheable YouTube item ID.
        }
    }

    public OkHttpClient mediaClient() {
        return mediaClient;
    }

    /**
     * Lower-cases title and channel joined by a space, then checks for substrings. Exclude terms
     * win over include terms, and an empty include list accepts anything not excluded. For
     * example, include "live, remix" with title "Song (Remix)" and channel "Band" gives "song
     * (remix) band", which contains "remix", so the result is true. Matching is by substring, so
     * "live" also hits "delivery".
     */
    public static boolean matches(String title, String channel, Rules rules) {
        Rules safeRules = rules == null ? new Rules(false, "", "") : rules;
        String searchable = (nullToEmpty(title) + " " + nullToEmpty(channel)).toLowerCase(java.util.Locale.ROOT);
        if (containsAny(searchable, safeRules.exclude)) return false;
        return !hasTerms(safeRules.include) || containsAny(searchable, safeRules.include);
    }

    /**
     * Only the https prefix is checked here; normalizeVideoId decides whether the query really is
     * a video link.
     */
    static boolean isVideoLinkQuery(String query) {
        return query != null && query.trim().toLowerCase(java.util.Locale.ROOT).startsWith("https://");
    }

    public static String normalizeVideoId(String value) {
        if (value == null) throw new IllegalArgumentException("Invalid YT item.");
        String candidate = value.trim();
        if (candidate.matches("[A-Za-z0-9_-]{11}")) return candidate;
        try {
            URI uri = new URI(candidate);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                throw new IllegalArgumentException("Invalid YT item.");
            }
            String host = uri.getHost();
            if (host == null) throw new IllegalArgumentException("Invalid YT item.");
            host = host.toLowerCase(java.util.Locale.ROOT);
            String direct = null;
            if (host.equals("youtu.be") || host.equals("www.youtu.be")) {
                String path = uri.getPath();
                if (path != null && path.matches("/[A-Za-z0-9_-]{11}/?")) {
                    direct = path.substring(1, 12);
                }
            } else if ((host.equals("youtube.com") || host.equals("www.youtube.com")
                    || host.equals("m.youtube.com") || host.equals("music.youtube.com"))
                    && "/watch".equals(uri.getPath()) && uri.getRawQuery() != null) {
                // Reads the raw query, so the first v pair wins and a percent-encoded value fails
                // the ID pattern. For example, "v=abcdefghijk&t=5" gives "abcdefghijk".
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts.length == 2 && "v".equals(parts[0])) {
                        direct = parts[1];
                        break;
                    }
                }
            }
            if (direct != null && direct.matches("[A-Za-z0-9_-]{11}")) return direct;
        } catch (URISyntaxException ignored) {
            // Falls through to the invalid-item error below.
        }
        throw new IllegalArgumentException("Invalid YT item.");
    }

    private static StreamingService youtubeService() throws Exception {
        // A lookup failure here is wrapped by searchPage and fetchResolved into their generic
        // IOExceptions.
        return NewPipe.getService("YouTube");
    }

    private static boolean isMusicCategory(String category) {
        // Case and surrounding spaces are ignored; a null category counts as not music.
        return "music".equalsIgnoreCase(trimToEmpty(category));
    }

    static boolean cachedResultAllowed(boolean musicCategory, boolean musicOnly) {
        // Without music-only every item passes; with it, only music-category items pass.
        return !musicOnly || musicCategory;
    }

    /**
     * Accepts only https with no user info, port absent or 443, and host googlevideo.com or a
     * subdomain, and returns the lower-cased host. A parse error produces the same IOException as
     * a wrong host.
     */
    private static String requireGoogleVideoUrl(String value) throws IOException {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                throw new IOException("YT returned an unsupported media host.");
            }
            host = host.toLowerCase(java.util.Locale.ROOT);
            // The suffix includes its leading dot, so a host such as xgooglevideo.com does not
            // pass.
            if (!host.equals("googlevideo.com") && !host.endsWith(GOOGLEVIDEO_SUFFIX)) {
                throw new IOException("YT returned an unsupported media host.");
            }
            return host;
        } catch (URISyntaxException invalid) {
            throw new IOException("YT returned an unsupported media host.");
        }
    }

    private static boolean containsAny(String haystack, String commaSeparatedTerms) {
        for (String term : terms(commaSeparatedTerms)) {
            if (haystack.contains(term.toLowerCase(java.util.Locale.ROOT))) return true;
        }
        return false;
    }

    private static boolean hasTerms(String commaSeparatedTerms) {
        return !terms(commaSeparatedTerms).isEmpty();
    }

    private static List<String> terms(String commaSeparatedTerms) {
        if (commaSeparatedTerms == null || commaSeparatedTerms.trim().isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        // Splits on commas, semicolons and newlines, then trims and lower-cases each token and
        // drops empty ones. For example, "Live; ,Remix" gives [live, remix].
        for (String token : commaSeparatedTerms.split("[,;\\n]")) {
            String normalized = token.trim().toLowerCase(java.util.Locale.ROOT);
            if (!normalized.isEmpty()) {
                result.add(normalized);
            }
        }
        return result;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String trimToEmpty(String value) {
        return nullToEmpty(value).trim();
    }

    /**
     * Returns an https artwork URL on a ytimg.com, ggpht.com or googleusercontent.com host or
     * subdomain, otherwise an empty string. Every failure, including an IDN conversion error,
     * yields an empty string rather than an exception.
     */
    public static String safeArtworkUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Authorities containing a percent sign are refused outright, as are missing hosts,
            // user info and ports other than 443.
            if (!"https".equalsIgnoreCase(scheme)
                    || host == null
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getRawAuthority() == null
                    || uri.getRawAuthority().contains("%")) {
                return "";
            }
            // IDN.toASCII turns a Unicode host into its ASCII form before the family comparison.
            String normalizedHost = java.net.IDN.toASCII(host).toLowerCase(java.util.Locale.ROOT);
            if (!hostInFamily(normalizedHost, "ytimg.com")
                    && !hostInFamily(normalizedHost, "ggpht.com")
                    && !hostInFamily(normalizedHost, "googleusercontent.com")) {
                return "";
            }
            // The path must start with a slash; toASCIIString then percent-encodes any non-ASCII
            // characters.
            if (uri.getRawPath() == null || !uri.getRawPath().startsWith("/")) return "";
            return uri.toASCIIString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean hostInFamily(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Picks the best-scoring image whose URL passes safeArtworkUrl. Images wider or taller than
     * 4096, or above 16,000,000 pixels, are skipped. Others score min(width, 720) × min(height,
     * 720), so 1280×720 and 1920×1080 both score 518400, and the earlier one wins on the strict
     * comparison. An image of unknown size scores 0, which still beats the starting -1, so it is
     * chosen only when no sized image qualifies.
     */
    static String bestSafeThumbnail(List<Image> images) {
        if (images == null) return "";
        String result = "";
        long bestPixels = -1L;
        for (Image image : images) {
            if (image == null) continue;
            String candidate = safeArtworkUrl(image.getUrl());
            if (candidate.isEmpty()) continue;
            int width = image.getWidth();
            int height = image.getHeight();
            if (width > 4096 || height > 4096 || (long) Math.max(0, width) * Math.max(0, height) > 16_000_000L) {
                continue;
            }
            long pixels = width <= 0 || height <= 0 ? 0L
                    : (long) Math.min(width, 720) * Math.min(height, 720);
            if (pixels > bestPixels) {
                bestPixels = pixels;
                result = candidate;
            }
        }
        return result;
    }

    private static String safeThumbnailId(String id) {
        // Used only to build the fallback hqdefault artwork URL in Track.
        return id != null && id.matches("[A-Za-z0-9_-]{11}") ? id : "";
    }

    /**
     * Bridges NewPipe's Downloader to OkHttp. It copies the method, every header value and the
     * body, then converts the response back with its body read fully as a string.
     */
    private static final class OkHttpDownloader extends Downloader {
        private final OkHttpClient client;

        OkHttpDownloader(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public org.schabi.newpipe.extractor.downloader.Response execute(
                org.schabi.newpipe.extractor.downloader.Request request) throws IOException {
            try {
                Request.Builder builder = new Request.Builder().url(request.url());
                Headers.Builder headers = new Headers.Builder();
                for (Map.Entry<String, List<String>> entry : request.headers().entrySet()) {
                    for (String value : entry.getValue()) {
                        headers.add(entry.getKey(), value);
                    }
                }
                // Adds the default User-Agent only when the extractor set none, so the extractor's
                // own value wins.
                if (!headers.build().names().contains("User-Agent")) {
                    headers.add("User-Agent", USER_AGENT);
                }
                builder.headers(headers.build());
                byte[] body = request.dataToSend();
                RequestBody requestBody = body == null ? null : RequestBody.create(null, body);
                String method = request.httpMethod();
                // OkHttp refuses POST and PUT without a body, so an empty one is supplied.
                if (("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) && requestBody == null) {
                    requestBody = RequestBody.create(null, new byte[0]);
                }
                builder.method(method, requestBody);
                // try-with-resources closes the response once its body has been read.
                try (Response response = client.newCall(builder.build()).execute()) {
                    Diagnostics.event("extract", response.request().url().host() + " status=" + response.code());
                    String responseBody = response.body() == null ? "" : response.body().string();
                    return new org.schabi.newpipe.extractor.downloader.Response(
                            response.code(),
                            response.message(),
                            response.headers().toMultimap(),
                            responseBody,
                            response.request().url().toString());
                }
            } catch (IOException networkFailure) {
                // The message drops both the cause and the URL.
                throw new IOException("Extractor network request failed.");
            }
        }
    }

    /**
     * Filter settings: include and exclude terms separated by commas, semicolons or newlines, plus
     * a music-only flag. Null terms become empty strings.
     */
    public static final class Rules {
        public final boolean musicOnly;
        public final String include;
        public final String exclude;

        public Rules(boolean musicOnly, String include, String exclude) {
            this.musicOnly = musicOnly;
            this.include = include == null ? "" : include;
            this.exclude = exclude == null ? "" : exclude;
        }
    }

    /**
     * Search result. Artwork and creator URLs are cleaned in the constructor, and the shorter
     * constructors pass null for both.
     */
    public static final class Track {
        public final String id;
        public final String title;
        public final String channel;
        public final long durationSeconds;
        public final String artworkUrl;
        public final String creatorUrl;

        public Track(String id, String title, String channel, long durationSeconds) {
            this(id, title, channel, durationSeconds, null, null);
        }

        public Track(String id, String title, String channel, long durationSeconds, String artworkUrl) {
            this(id, title, channel, durationSeconds, artworkUrl, null);
        }

        public Track(String id, String title, String channel, long durationSeconds,
                     String artworkUrl, String creatorUrl) {
            this.id = id;
            this.title = title;
            this.channel = channel;
            this.durationSeconds = durationSeconds;
            String safeAvatar = safeArtworkUrl(artworkUrl);
            String safeId = safeThumbnailId(id);
            // Falls back to the video's hqdefault image on i.ytimg.com when the given artwork is
            // rejected and the ID has 11 valid characters; otherwise the artwork URL is empty.
            this.artworkUrl = safeAvatar.isEmpty()
                    ? safeId.isEmpty() ? "" : "https://i.ytimg.com/vi/" + safeId + "/hqdefault.jpg"
                    : safeAvatar;
            String cleanCreatorUrl;
            try {
                // An IllegalArgumentException from the channel-URL canonicaliser leaves the
                // creator URL empty.
                cleanCreatorUrl = CreatorRepository.canonicalChannelUrl(creatorUrl);
            } catch (IllegalArgumentException ignored) {
                cleanCreatorUrl = "";
            }
            this.creatorUrl = cleanCreatorUrl;
        }
    }

    public static final class SearchPage {
        public final List<Track> tracks;
        public final SearchCursor next;
        public final String suggestion;

        private SearchPage(List<Track> tracks, SearchCursor next, String suggestion) {
            // Copied into an unmodifiable list, so later changes to the list searchPage built do
            // not show through.
            this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
            this.next = next;
            this.suggestion = suggestion == null ? "" : suggestion;
        }
    }

    /**
     * Opaque to callers, and only searchPage can build one. It records the query and Rules, so a
     * page token cannot be reused with different filters.
     */
    public static final class SearchCursor {
        private final String query;
        private final boolean musicOnly;
        private final String include;
        private final String exclude;
        private final Page page;

        private SearchCursor(String query, Rules rules, Page page) {
            this.query = query;
            this.musicOnly = rules.musicOnly;
            this.include = rules.include;
            this.exclude = rules.exclude;
            this.page = page;
        }
    }

    /**
     * Playable stream details. artworkUrl is passed through safeArtworkUrl, and a null formatKey
     * becomes empty. The shorter constructors default the artwork to none and formatKey to empty.
     */
    public static final class Resolved {
        public final String url;
        public final String mimeType;
        public final String title;
        public final String channel;
        public final long durationSeconds;
        public final String sourceHost;
        public final String artworkUrl;
        public final String formatKey;

        public Resolved(String url, String mimeType, String title, String channel, long durationSeconds, String sourceHost) {
            this(url, mimeType, title, channel, durationSeconds, sourceHost, null);
        }

        public Resolved(String url, String mimeType, String title, String channel,
                long durationSeconds, String sourceHost, String artworkUrl) {
            this(url, mimeType, title, channel, durationSeconds, sourceHost, artworkUrl, "");
        }

        public Resolved(String url, String mimeType, String title, String channel,
                long durationSeconds, String sourceHost, String artworkUrl, String formatKey) {
            this.url = url;
            this.mimeType = mimeType;
            this.title = title;
            this.channel = channel;
            this.durationSeconds = durationSeconds;
            this.sourceHost = sourceHost;
            this.artworkUrl = safeArtworkUrl(artworkUrl);
            this.formatKey = formatKey == null ? "" : formatKey;
        }
    }

    /**
     * Cache entry. The music flag is stored beside the result because Resolved carries no
     * category, and resolve needs the flag for the music-only check.
     */
    private static final class CachedResolved {
        final Resolved value;
        final long savedAtMs;
        final boolean musicCategory;

        CachedResolved(Resolved value, long savedAtMs, boolean musicCategory) {
            this.value = value;
            this.savedAtMs = savedAtMs;
            this.musicCategory = musicCategory;
        }
    }
}
