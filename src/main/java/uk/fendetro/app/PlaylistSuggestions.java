/*
 * Turns a track into at most MAX_QUERIES search ideas and filters search results down to distinct
 * tracks not already present. The two static helpers are independent: forTrack builds queries, and
 * uniqueUnseen trims the results.
 */
package uk.fendetro.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PlaylistSuggestions {
    public static final class Idea {
        public final String label;
        public final String query;
        public final boolean musicOnly;

        Idea(String label, String query, boolean musicOnly) {
            this.label = label;
            this.query = query;
            this.musicOnly = musicOnly;
        }
    }

    public static final int MAX_QUERIES = 2;
    public static final int MAX_RESULTS_PER_QUERY = 8;

    private PlaylistSuggestions() {
    }

    /**
     * The channel idea comes first, and the title idea is added only while fewer than MAX_QUERIES
     * exist. A missing channel or title leaves one idea or none, and musicOnly switches both the
     * label and the query wording.
     */
    public static List<Idea> forTrack(YouTubeRepository.Track source, boolean musicOnly) {
        List<Idea> values = new ArrayList<>();
        if (source == null)
            return values;
        String channel = clean(source.channel);
        String title = clean(source.title);
        if (!channel.isEmpty()) {
            values.add(new Idea(
                    (musicOnly ? "More music from " : "Search for new episodes from ") + channel,
                    channel + (musicOnly ? " official music" : " latest episodes"),
                    musicOnly));
        }
        if (values.size() < MAX_QUERIES && !title.isEmpty()) {
            values.add(new Idea(
                    (musicOnly ? "Related artists for " : "Related talks to ") + title,
                    title + (musicOnly ? " similar artists" : " related interview podcast"),
                    musicOnly));
        }
        return values;
    }

    public static List<YouTubeRepository.Track> uniqueUnseen(List<YouTubeRepository.Track> tracks,
                                                             Set<String> existingIds) {
        // Pre-filled with existingIds so known tracks are skipped; tracks then joins it as each
        // one is accepted.
        Set<String> seen = new LinkedHashSet<>();
        if (existingIds != null)
            seen.addAll(existingIds);
        List<YouTubeRepository.Track> values = new ArrayList<>();
        if (tracks == null)
            return values;
        for (YouTubeRepository.Track track : tracks) {
            // Skips nulls, null ids and any id already seen, including repeats within tracks
            // itself.
            if (track == null || track.id == null || !seen.add(track.id))
                continue;
            values.add(track);
            // Stops at MAX_RESULTS_PER_QUERY, so later tracks in the list are never examined.
            if (values.size() >= MAX_RESULTS_PER_QUERY)
                break;
        }
        return values;
    }

    private static String clean(String raw) {
        if (raw == null)
            return "";
        return raw.trim().replaceAll("\\s+", " ").replaceAll("[\\r\\n]", " ");
    }
}
