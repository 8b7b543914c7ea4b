/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.Json;
import org.schabi.newpipe.extractor.StreamingService;

public final class StreamInfo {
    private final JSONObject json;
    private StreamInfo(JSONObject json) { this.json = json; }

    /**
     * Reads the JSON at the URL directly. NewPipe's getInfo also declares ExtractionException,
     * which this stub never throws.
     */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException { return new StreamInfo(Json.fetch(url)); }

    public String getName() { return json.optString("name"); }
    public String getUploaderName() { return json.optString("uploader"); }
    public String getUploaderUrl() { return json.optString("uploaderUrl"); }
    public String getCategory() { return json.optString("category"); }
    public long getDuration() { return json.optLong("duration"); }
    public List<Image> getThumbnails() { return Json.images(json); }

    public List<AudioStream> getAudioStreams() {
        List<AudioStream> streams = new ArrayList<>();
        JSONArray array = json.optJSONArray("audio");
        for (int i = 0; array != null && i < array.length(); i++) streams.add(new AudioStream(array.optJSONObject(i)));
        return streams;
    }
}
