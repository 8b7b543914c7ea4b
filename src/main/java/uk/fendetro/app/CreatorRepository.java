/*
 * Searches YouTube for channels and lists a channel's playable uploads through the NewPipe
 * extractor, returning pages of at most 50 entries. Both searchCreators and channel read up to two
 * upstream pages per call and drop duplicates against a set seeded from the caller's cursor. They
 * hand back a new cursor while more pages remain. A cursor is bound to the trimmed query or the
 * canonical channel URL it came from, so it can only continue that same search or channel. Channel
 * links are validated and rewritten by canonicalChannelUrl, and extractor failures become
 * IOExceptions with user-facing messages.
 */
package uk.fendetro.app;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.channel.ChannelInfo;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.ContentAvailability;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

public final class CreatorRepository {
    /**
     * Immutable summary of a channel; the constructor canonicalizes the URL, so it throws
     * IllegalArgumentException for a link canonicalChannelUrl rejects, and it turns a null name or
     * description into an empty string.
     */
    public static final class Creator {
        public final String url;
        public final String name;
        public final String artworkUrl;
        public final String description;
        public final long subscriberCount;

        public Creator(String url, String name, String artworkUrl, String description, long subscriberCount) {
            this.url = canonicalChannelUrl(url);
            this.name = clean(name);
            this.artworkUrl = YouTubeRepository.safeArtworkUrl(artworkUrl);
            this.description = clean(description);
            this.subscriberCount = subscriberCount;
        }
    }

    /**
     * One result page; the creator list is copied into an unmodifiable list, and next is null when
     * no upstream page is left.
     */
    public static final class CreatorPage {
        public final List<Creator> creators;
        public final CreatorCursor next;

        private CreatorPage(List<Creator> creators, CreatorCursor next) {
            this.creators = Collections.unmodifiableList(new ArrayList<>(creators));
            this.next = next;
        }
    }

    /**
     * Holds the upstream page and up to 200 URLs already returned, so the next call skips creators
     * shown before, as well as those of a page that it reads again.
     */
    public static final class CreatorCursor {
        private final String query;
        private final Page page;
        private final List<String> seenUrls;

        CreatorCursor(String query, Page page, List<String> seenUrls) {
            this.query = query;
            this.page = page;
            this.seenUrls = immutableIds(seenUrls);
        }

        /**
         * Exact, case-sensitive match against the trimmed query, so a cursor made for "Foo" is
         * rejected for "foo".
         */
        boolean isBoundTo(String normalizedQuery) {
            return query.equals(normalizedQuery);
        }
    }

    public static final class ChannelPage {
        public final Creator creator;
        public final List<YouTubeRepository.Track> tracks;
        public final ChannelCursor next;

        private ChannelPage(Creator creator, List<YouTubeRepository.Track> tracks, ChannelCursor next) {
            this.creator = creator;
            this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
            this.next = next;
        }
    }

    /**
     * Carries the creator and videos tab from the first call, so later calls fetch only further
     * tab pages and never the channel info again.
     */
    public static final class ChannelCursor {
        private final String canonicalUrl;
        private final ListLinkHandler videosTab;
        private final Page page;
        private final Creator creator;
        private final List<String> seenIds;

        ChannelCursor(String canonicalUrl, ListLinkHandler videosTab, Page page,
                      Creator creator, List<String> seenIds) {
            this.canonicalUrl = canonicalUrl;
            this.videosTab = videosTab;
            this.page = page;
            this.creator = creator;
            this.seenIds = immutableIds(seenIds);
        }

        /**
         * Canonicalizes the argument before comparing, so host variants and trailing slashes of
         * the same path match; a link canonicalChannelUrl rejects yields false instead of an
         * exception.
         */
        boolean isBoundTo(String url) {
            try {
                return canonicalUrl.equals(canonicalChannelUrl(url));
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }
    }

    /**
     * Most entries one call returns; MAX_UPSTREAM_PAGES caps extractor page reads per call, and
     * MAX_CURSOR_IDS caps the seen list a cursor keeps.
     */
    private static final int MAX_RESULTS = 50;
    private static final int MAX_UPSTREAM_PAGES = 2;
    private static final int MAX_CURSOR_IDS = 200;
    private static volatile CreatorRepository instance;

    /**
     * Lazily creates the single instance with double-checked locking; the volatile field makes the
     * fully built instance visible to threads that skip the lock.
     */
    public static CreatorRepository get() {
        CreatorRepository result = instance;
        if (result == null) {
            synchronized (CreatorRepository.class) {
                result = instance;
                if (result == null) instance = result = new CreatorRepository();
            }
        }
        return result;
    }

    private CreatorRepository() {
        // Make sure the shared YouTube repository is initialized first.
        YouTubeRepository.get();
    }

    /**
     * Null or blank queries fail before any network call. With no cursor the search starts at the
     * initial page; with one, it resumes at the cursor's page and skips the URLs the cursor lists.
     */
    public CreatorPage searchCreators(String rawQuery, CreatorCursor cursor) throws IOException {
        if (rawQuery == null || rawQuery.trim().isEmpty()) {
            throw new IOException("Enter a creator name to search.");
        }
        String query = rawQuery.trim();
        if (cursor != null && !cursor.isBoundTo(query)) {
            throw new IOException("Creator page does not match the current search.");
        }
        try {
            StreamingService service = youtubeService();
            SearchExtractor extractor = service.getSearchExtractor(service.getSearchQHFactory()
                    .fromQuery(query, Collections.singletonList("channels"), null));
            ListExtractor.InfoItemsPage<InfoItem> source;
            // current is the token the page being read was fetched with, null for the initial
            // page; resumePage uses it to read a cut-short page again.
            Page current = cursor == null ? null : cursor.page;
            if (cursor == null) {
                extractor.fetchPage();
                source = extractor.getInitialPage();
            } else {
                source = extractor.getPage(cursor.page);
            }

            Set<String> seen = new LinkedHashSet<>();
            if (cursor != null) seen.addAll(cursor.seenUrls);
            List<Creator> creators = new ArrayList<>();
            int pagesRead = 0;
            // Example: the initial page yields 20 new channels and the next page 40; the loop
            // takes 20, fetches page two, stops after 30 more at 50, and leaves current at page
            // two's token, so the next call reads it again and skips those 30.
            while (true) {
                pagesRead++;
                for (InfoItem item : source.getItems()) {
                    if (!(item instanceof ChannelInfoItem)) continue;
                    ChannelInfoItem channel = (ChannelInfoItem) item;
                    String url;
                    try { url = canonicalChannelUrl(channel.getUrl()); }
                    catch (IllegalArgumentException ignored) { continue; }
                    // Compares canonical URLs, skipping channels returned earlier in this cursor
                    // chain as well as repeats within this call.
                    if (!seen.add(url)) continue;
                    creators.add(new Creator(url, channel.getName(),
                            YouTubeRepository.bestSafeThumbnail(channel.getThumbnails()),
                            channel.getDescription(), channel.getSubscriberCount()));
                    if (creators.size() >= MAX_RESULTS) break;
                }
                if (creators.size() >= MAX_RESULTS || !source.hasNextPage()
                        || pagesRead >= MAX_UPSTREAM_PAGES) break;
                source = extractor.getPage(current = source.getNextPage());
            }
            Page resume = resumePage(creators.size(), current, source);
            CreatorCursor next = resume != null
                    ? new CreatorCursor(query, resume, boundedIds(seen)) : null;
            return new CreatorPage(creators, next);
        } catch (Exception error) {
            Diagnostics.event("creator-search-error", error.getClass().getSimpleName());
            throw new IOException("Creator search failed. Check your connection and retry.");
        }
    }

    /**
     * A link canonicalChannelUrl refuses, or a cursor from a different channel, is rejected before
     * any network call.
     */
    public ChannelPage channel(String rawUrl, ChannelCursor cursor) throws IOException {
        String url;
        try { url = canonicalChannelUrl(rawUrl); }
        catch (IllegalArgumentException invalid) { throw new IOException("Enter a valid public YouTube channel link."); }
        if (cursor != null && !cursor.isBoundTo(url)) {
            throw new IOException("Creator page does not match the current channel.");
        }

        try {
            StreamingService service = youtubeService();
            Creator creator;
            ListLinkHandler videosTab;
            ListExtractor.InfoItemsPage<InfoItem> source;
            Page current = cursor == null ? null : cursor.page;
            if (cursor == null) {
                // First call: fetch channel info for the creator and locate the videos tab, then
                // wrap the tab's first page in an InfoItemsPage so both branches feed the same
                // loop.
                ChannelInfo info = ChannelInfo.getInfo(service, url);
                creator = new Creator(info.getUrl(), info.getName(), YouTubeRepository.bestSafeThumbnail(info.getAvatars()),
                        info.getDescription(), info.getSubscriberCount());
                videosTab = findVideosTab(info.getTabs());
                if (videosTab == null) throw new PublicFailure("This creator does not have a public videos tab.");
                ChannelTabInfo videos = ChannelTabInfo.getInfo(service, videosTab);
                source = new ListExtractor.InfoItemsPage<>(videos.getRelatedItems(), videos.getNextPage(), Collections.emptyList());
            } else {
                creator = cursor.creator;
                videosTab = cursor.videosTab;
                // Continuation reuses the creator and tab kept in the cursor and fetches only the
                // stored page.
                source = ChannelTabInfo.getMoreItems(service, videosTab, cursor.page);
            }

            Set<String> seen = new LinkedHashSet<>();
            if (cursor != null) seen.addAll(cursor.seenIds);
            List<YouTubeRepository.Track> tracks = new ArrayList<>();
            int pagesRead = 0;
            while (true) {
                pagesRead++;
                for (InfoItem item : source.getItems()) {
                    if (!(item instanceof StreamInfoItem)) continue;
                    StreamInfoItem stream = (StreamInfoItem) item;
                    StreamType type = stream.getStreamType();
                    // Only video and audio streams are kept; any other stream type, and upcoming,
                    // membership or paid items, are skipped.
                    if (type != StreamType.VIDEO_STREAM && type != StreamType.AUDIO_STREAM) continue;
                    ContentAvailability availability = stream.getContentAvailability();
                    if (availability == ContentAvailability.UPCOMING
                            || availability == ContentAvailability.MEMBERSHIP
                            || availability == ContentAvailability.PAID) continue;
                    String id;
                    try { id = YouTubeRepository.normalizeVideoId(stream.getUrl()); }
                    catch (IllegalArgumentException ignored) { continue; }
                    // Deduplicates by normalized video id, seeded from the cursor, so a page read
                    // again does not repeat tracks.
                    if (!seen.add(id)) continue;
                    tracks.add(new YouTubeRepository.Track(id, stream.getName(), stream.getUploaderName(),
                            stream.getDuration(), YouTubeRepository.bestSafeThumbnail(stream.getThumbnails()),
                            stream.getUploaderUrl()));
                    if (tracks.size() >= MAX_RESULTS) break;
                }
                if (tracks.size() >= MAX_RESULTS || !source.hasNextPage() || pagesRead >= MAX_UPSTREAM_PAGES) break;
                source = ChannelTabInfo.getMoreItems(service, videosTab, current = source.getNextPage());
            }
            Page resume = resumePage(tracks.size(), current, source);
            ChannelCursor next = resume != null
                    ? new ChannelCursor(url, videosTab, resume, creator, boundedIds(seen)) : null;
            return new ChannelPage(creator, tracks, next);
        } catch (PublicFailure failure) {
            throw failure;
        } catch (Exception error) {
            Diagnostics.event("creator-channel-error", error.getClass().getSimpleName());
            throw new IOException("Unable to load creator videos. Check your connection and retry.");
        }
    }

    public static String canonicalChannelUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid YouTube channel URL.");
        }
        try {
            URI uri = new URI(rawUrl.trim());
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getRawAuthority() == null
                    || uri.getRawAuthority().contains("%")
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException("Invalid YouTube channel URL.");
            }
            String domain = host.toLowerCase(Locale.ROOT);
            if (!(domain.equals("youtube.com") || domain.equals("www.youtube.com")
                    || domain.equals("m.youtube.com") || domain.equals("music.youtube.com"))) {
                throw new IllegalArgumentException("Invalid YouTube channel URL.");
            }
            String path = uri.getRawPath();
            if (path == null) throw new IllegalArgumentException("Invalid YouTube channel URL.");
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            // Matching uses the raw path, so percent-encoded characters never pass, and a bare "/"
            // left after trimming matches none of these; /channel/ needs UC plus exactly 22 id
            // characters, and handles 3 to 30.
            boolean valid = path.matches("/channel/UC[A-Za-z0-9_-]{22}")
                    || path.matches("/@[A-Za-z0-9._-]{3,30}")
                    || path.matches("/c/[A-Za-z0-9._-]{1,100}")
                    || path.matches("/user/[A-Za-z0-9._-]{1,100}");
            if (!valid) throw new IllegalArgumentException("Invalid YouTube channel URL.");
            return "https://www.youtube.com" + path;
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid YouTube channel URL.");
        }
    }

    /**
     * Returns the first tab whose content filters include "videos" in any case, skipping null
     * tabs; null when the list is null or no tab qualifies.
     */
    private static ListLinkHandler findVideosTab(List<ListLinkHandler> tabs) {
        if (tabs == null) return null;
        for (ListLinkHandler tab : tabs) {
            if (tab == null) continue;
            for (String filter : tab.getContentFilters()) {
                if ("videos".equalsIgnoreCase(filter)) return tab;
            }
        }
        return null;
    }

    private static StreamingService youtubeService() throws Exception {
        return NewPipe.getService("YouTube");
    }

    /**
     * A call stopped at 50 goes on from the start of the page it stopped in, whose items returned
     * then are skipped as seen; only the initial page, which has no token, goes on at the next page.
     * Null when there is no page left.
     */
    private static Page resumePage(int returned, Page current, ListExtractor.InfoItemsPage<InfoItem> source) {
        return returned >= MAX_RESULTS && current != null ? current
                : source.hasNextPage() ? source.getNextPage() : null;
    }

    /**
     * Keeps the last 200 in insertion order, so the ids returned by the latest call, which a page
     * read again must skip, always survive.
     */
    private static List<String> boundedIds(Set<String> ids) {
        List<String> result = new ArrayList<>();
        // Negative when there are fewer than 200 ids, so all are kept; with 230 ids the first 30
        // are dropped.
        int skip = ids.size() - MAX_CURSOR_IDS;
        for (String id : ids) {
            if (skip-- > 0) continue;
            result.add(id);
        }
        return result;
    }

    private static List<String> immutableIds(List<String> ids) {
        // Null or empty becomes the shared empty list; otherwise a copy, so later changes to the
        // caller's list do not reach the cursor.
        return ids == null || ids.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(ids));
    }

    /**
     * Null becomes an empty string, and surrounding whitespace is removed.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * IOException whose message is meant for the user; channel rethrows it unchanged rather than
     * replacing it.
     */
    private static final class PublicFailure extends IOException {
        PublicFailure(String message) { super(message); }
    }
}
