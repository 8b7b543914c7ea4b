/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor.channel;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public final class ChannelInfoItem extends InfoItem {
    public ChannelInfoItem(JSONObject json) { super(json); }
    public String getDescription() { return json().optString("description"); }
    public long getSubscriberCount() { return json().optLong("subscribers", -1); }
}
