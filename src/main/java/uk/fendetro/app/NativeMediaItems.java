/*
 * Converts between a track with its playback rules and a Media3 MediaItem whose URI uses the
 * fendetro scheme and youtube authority, with the video id as the single path segment. fromTrack
 * writes the rules as music, include and exclude query parameters and sets the media id to the
 * same normalised id. parse accepts only items of exactly that shape: the scheme, authority and
 * single segment must match, and the media id must equal the path id. It throws
 * IllegalArgumentException for anything else, so items built elsewhere cannot pass as owned ones.
 */
package uk.fendetro.app;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

/**
 * Builds and parses media items that use the app's own fendetro://youtube/&lt;id&gt;
 * URI, with the playback rules carried as query parameters.
 */
public final class NativeMediaItems {
    public static final class OwnedItem {
        public final String id;
        public final YouTubeRepository.Rules rules;
        /**
         * Private, so instances come only from parse after every check has passed.
         */
        private OwnedItem(String id, YouTubeRepository.Rules rules) {
            this.id = id; this.rules = rules;
        }
    }

    private static final String SCHEME = "fendetro";
    private static final String AUTHORITY = "youtube";

    private NativeMediaItems() { }

    /**
     * Null rules are encoded as musicOnly false with empty terms. Duration and creator URL go into
     * metadata extras, and an artwork URI is set only when the filtered artwork URL is non-empty.
     */
    public static MediaItem fromTrack(YouTubeRepository.Track track, YouTubeRepository.Rules rules) {
        if (track == null) throw new IllegalArgumentException("Missing track");
        String id = YouTubeRepository.normalizeVideoId(track.id);
        YouTubeRepository.Rules safeRules = rules == null
                ? new YouTubeRepository.Rules(false, "", "") : rules;
        Uri uri = new Uri.Builder().scheme(SCHEME).authority(AUTHORITY).appendPath(id)
                .appendQueryParameter("music", safeRules.musicOnly ? "1" : "0")
                .appendQueryParameter("include", safeRules.include)
                .appendQueryParameter("exclude", safeRules.exclude).build();
        Bundle extras = new Bundle();
        extras.putLong("fendetro_duration_seconds", Math.max(0L, track.durationSeconds));
        extras.putString("fendetro_creator_url", track.creatorUrl);
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(track.title == null ? "" : track.title)
                .setArtist(track.channel == null ? "" : track.channel)
                .setExtras(extras);
        String artworkUrl = YouTubeRepository.safeArtworkUrl(track.artworkUrl);
        if (!artworkUrl.isEmpty()) metadata.setArtworkUri(Uri.parse(artworkUrl));
        return new MediaItem.Builder().setMediaId(id).setUri(uri)
                .setMediaMetadata(metadata.build()).build();
    }

    /**
     * Besides the scheme and authority, it rejects any user info, an explicit port, and paths with
     * zero or several segments.
     */
    public static OwnedItem parse(MediaItem item) {
        if (item == null || item.localConfiguration == null || item.localConfiguration.uri == null) {
            throw new IllegalArgumentException("Missing owned media URI");
        }
        Uri uri = item.localConfiguration.uri;
        if (!SCHEME.equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority())
                || uri.getUserInfo() != null || uri.getPort() != -1
                || uri.getPathSegments().size() != 1) {
            throw new IllegalArgumentException("Unsupported media URI");
        }
        String id = YouTubeRepository.normalizeVideoId(uri.getLastPathSegment());
        if (!id.equals(item.mediaId)) throw new IllegalArgumentException("Media id mismatch");
        // All three rule parameters must be present and bounded.
        String music = uri.getQueryParameter("music");
        String include = uri.getQueryParameter("include");
        String exclude = uri.getQueryParameter("exclude");
        // music must be exactly "0" or "1", and the decoded include and exclude values must each
        // be present and at most 1000 characters long.
        if ((!"0".equals(music) && !"1".equals(music))
                || include == null || exclude == null
                || include.length() > 1000 || exclude.length() > 1000) {
            throw new IllegalArgumentException("Invalid playback rules");
        }
        return new OwnedItem(id, new YouTubeRepository.Rules(
                "1".equals(music), include, exclude));
    }
}
