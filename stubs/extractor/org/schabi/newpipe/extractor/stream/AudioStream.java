/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.stream;

import java.util.Locale;

import org.json.JSONObject;

public final class AudioStream {
    private final JSONObject json;
    AudioStream(JSONObject json) { this.json = json; }

    public boolean isUrl() { return !getUrl().isEmpty(); }
    public String getUrl() { return json.optString("url"); }
    public DeliveryMethod getDeliveryMethod() { return DeliveryMethod.valueOf(json.optString("delivery", "PROGRESSIVE_HTTP")); }
    public MediaFormat getFormat() { return json.has("mimeType") ? new MediaFormat(json.optString("mimeType")) : null; }
    public String getAudioTrackId() { return json.optString("trackId", null); }
    public AudioTrackType getAudioTrackType() { return json.has("trackType") ? AudioTrackType.valueOf(json.optString("trackType")) : null; }
    public Locale getAudioLocale() { return json.has("locale") ? Locale.forLanguageTag(json.optString("locale")) : null; }
    public String getCodec() { return json.optString("codec", null); }
    public int getItag() { return json.optInt("itag"); }
    public int getBitrate() { return json.optInt("bitrate"); }

    /**
     * Unlike NewPipe, whose MediaFormat is a fixed enum, this holds any mime string the JSON
     * gives.
     */
    public static final class MediaFormat {
        private final String mimeType;
        MediaFormat(String mimeType) { this.mimeType = mimeType; }
        public String getMimeType() { return mimeType; }
    }
}
