/*
 * Picks one audio stream from a list. Only progressive HTTP URL streams in MP4 or WebM audio
 * qualify. Among those, the original track ranks first, then a missing track type, then any other
 * type, with MP4 breaking ties. Strict comparisons keep the earliest of equal candidates.
 */
package uk.fendetro.app;

import java.util.List;
import java.util.Locale;

import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;

final class AudioStreamSelector {
    private AudioStreamSelector() {}

    /**
     * Returns null for a null or empty list or when none qualify. For example, WebM original
     * (0,1), MP4 non-original (2,0) and MP4 original (0,0) select the last one.
     */
    static AudioStream select(List<AudioStream> streams) {
        if (streams == null || streams.isEmpty()) return null;
        AudioStream best = null;
        int bestTrack = Integer.MAX_VALUE;
        int bestProtocol = Integer.MAX_VALUE;
        for (AudioStream candidate : streams) {
            if (!isSupported(candidate)) continue;
            int track = trackRank(candidate.getAudioTrackType());
            int protocol = "audio/mp4".equalsIgnoreCase(candidate.getFormat().getMimeType()) ? 0 : 1;
            if (track < bestTrack || (track == bestTrack && protocol < bestProtocol)) {
                best = candidate;
                bestTrack = track;
                bestProtocol = protocol;
            }
        }
        return best;
    }

    private static boolean isSupported(AudioStream stream) {
        if (stream == null || !stream.isUrl()
                || stream.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP
                || stream.getFormat() == null) return false;
        String mime = stream.getFormat().getMimeType();
        return "audio/mp4".equalsIgnoreCase(mime) || "audio/webm".equalsIgnoreCase(mime);
    }

    private static int trackRank(AudioTrackType type) {
        if (type == AudioTrackType.ORIGINAL) return 0;
        // A missing track type ranks ahead of any other, non-original type.
        if (type == null) return 1;
        return 2;
    }

    /** Describes the track type and locale of a stream for diagnostics. */
    static String diagnosticMetadata(AudioStream stream) {
        // A null stream reports "none", unlike a stream that lacks a type or locale, which reports
        // "unknown".
        if (stream == null) return "original=false type=none locale=none";
        AudioTrackType type = stream.getAudioTrackType();
        Locale locale = stream.getAudioLocale();
        return "original=" + (type == AudioTrackType.ORIGINAL)
                + " type=" + (type == null ? "unknown" : type.name())
                + " locale=" + (locale == null ? "unknown" : locale.toLanguageTag());
    }
}
