/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public final class StreamInfoItem extends InfoItem {
    public StreamInfoItem(JSONObject json) { super(json); }
    public StreamType getStreamType() { return StreamType.valueOf(json().optString("streamType", "VIDEO_STREAM")); }
    public ContentAvailability getContentAvailability() { return ContentAvailability.valueOf(json().optString("availability", "AVAILABLE")); }
    public String getUploaderName() { return json().optString("uploader"); }
    public String getUploaderUrl() { return json().optString("uploaderUrl"); }
    public long getDuration() { return json().optLong("duration"); }
}
