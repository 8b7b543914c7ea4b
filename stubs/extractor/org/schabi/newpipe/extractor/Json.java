/* Stand-in for the NewPipe extractor (no registry here serves it): only the members the app calls, asking the stand-in server through the app's own Downloader. */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** Reads the stand-in server's JSON answers. */
public final class Json {
    private Json() { }

    public static JSONObject fetch(String url) throws IOException {
        Response response = NewPipe.downloader.get(url);
        if (response.responseCode() != 200) throw new IOException("HTTP " + response.responseCode() + " for " + url);
        try { return new JSONObject(response.responseBody()); } catch (JSONException e) { throw new IOException(e); }
    }

    public static String url(Page page) { return page.url; }

    public static List<Image> images(JSONObject json) {
        List<Image> images = new ArrayList<>();
        JSONArray array = json.optJSONArray("thumbnails");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject image = array.optJSONObject(i);
            images.add(new Image(image.optString("url"), image.optInt("width"), image.optInt("height")));
        }
        return images;
    }

    public static ListExtractor.InfoItemsPage<InfoItem> page(JSONObject json) {
        List<InfoItem> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            items.add("channel".equals(item.optString("type")) ? new ChannelInfoItem(item) : new StreamInfoItem(item));
        }
        String next = json.optString("next", "");
        return new ListExtractor.InfoItemsPage<>(items, next.isEmpty() ? null : new Page(next), new ArrayList<>());
    }
}
