/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.Json;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public final class ChannelInfo {
    private final JSONObject json;
    private ChannelInfo(JSONObject json) { this.json = json; }

    public static ChannelInfo getInfo(StreamingService service, String url) throws IOException { return new ChannelInfo(Json.fetch(url)); }

    public String getUrl() { return json.optString("url"); }
    public String getName() { return json.optString("name"); }
    public List<Image> getAvatars() { return Json.images(json); }
    public String getDescription() { return json.optString("description"); }
    public long getSubscriberCount() { return json.optLong("subscribers", -1); }

    /** One tab, the uploads, when the channel has any. */
    public List<ListLinkHandler> getTabs() {
        List<ListLinkHandler> tabs = new ArrayList<>();
        if (json.optBoolean("videos")) tabs.add(new ListLinkHandler(getUrl() + "/videos", Collections.singletonList("videos")));
        return tabs;
    }
}
