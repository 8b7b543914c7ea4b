/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor;

import java.util.List;

import org.json.JSONObject;

public abstract class InfoItem {
    final JSONObject json;
    protected JSONObject json() { return json; }
    protected InfoItem(JSONObject json) { this.json = json; }
    public String getUrl() { return json.optString("url"); }
    public String getName() { return json.optString("name"); }
    public List<Image> getThumbnails() { return Json.images(json); }
}
