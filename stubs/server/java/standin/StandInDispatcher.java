/* Stand-in HTTPS server (stubs/, on the tests' and the start's class path only): answers each request by its
 * host, path and query from the data file, in the JSON shapes that stubs/extractor reads. YouTube's search,
 * watch and channel pages, its artwork host (a plain image made here) and its audio host (a WAV tone made
 * here, with Range support); StandInRadio answers the radio services. A series in the data stands for numbered
 * copies of one channel or video; a channel or search filter may set its own page size. Unknown ids and paths answer 404. */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInDispatcher extends Dispatcher {
    static final String AUDIO_HOST = "rr1---sn-standin.googlevideo.com";
    private static final int SAMPLE_RATE = 8000, LIVE_SECONDS = 30, HEADER = 44;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern CHANNEL = Pattern.compile("/@([A-Za-z0-9._-]+)(/videos)?");
    private final JSONObject data;
    private final StandInRadio radio;

    StandInDispatcher(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray series = data.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject each = series.getJSONObject(i);
            for (int n = 1; n <= each.getInt("count"); n++) {
                data.getJSONArray(each.getString("of")).put(new JSONObject(String.format(Locale.ROOT, each.getJSONObject("item").toString(), n)));
            }
        }
        radio = new StandInRadio(data);
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String authority = request.getHeader(":authority"); // HTTP/2 names the host here, HTTP/1.1 in Host
        String host = String.valueOf(authority != null ? authority : request.getHeader("Host")).replaceFirst(":\\d+$", "");
        HttpUrl url = request.getRequestUrl().newBuilder().scheme("https").host(host).port(443).build();
        try {
            switch (host) {
                case "www.youtube.com": return youtube(url);
                case "i.ytimg.com": return image(url.encodedPath());
                case AUDIO_HOST: return audio(url.queryParameter("id"), request.getHeader("Range"));
                default:
                    Object answer = radio.answer(host, url);
                    return answer == null ? notFound() : json(answer);
            }
        } catch (JSONException | IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse youtube(HttpUrl url) throws JSONException {
        String path = url.encodedPath();
        if (path.equals("/results")) return search(url);
        if (path.equals("/watch")) {
            JSONObject video = video(url.queryParameter("v"));
            return video == null ? notFound() : json(watch(video));
        }
        Matcher channel = CHANNEL.matcher(path);
        JSONObject creator = channel.matches() ? channel(channel.group(1)) : null;
        if (creator == null) return notFound();
        if (channel.group(2) == null) return json(channelItem(creator).put("videos", true));
        List<JSONObject> uploads = new ArrayList<>();
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (creator.getString("handle").equals(videos.getJSONObject(i).getString("channel"))) uploads.add(streamItem(videos.getJSONObject(i)));
        }
        return json(page(url, uploads, creator.optInt("pageSize", data.getJSONObject("pageSize").getInt("uploads"))));
    }

    /** Every word of the query (spelling mended from the data) must stand in an item's text; the filter picks the kinds. */
    private MockResponse search(HttpUrl url) throws JSONException {
        String query = String.valueOf(url.queryParameter("search_query")).toLowerCase(Locale.ROOT).trim();
        String filter = String.valueOf(url.queryParameter("filter"));
        JSONObject spelling = data.getJSONObject("spelling");
        List<String> words = new ArrayList<>();
        for (String word : query.split("\\s+")) words.add(spelling.optString(word, word));
        String corrected = String.join(" ", words);
        List<JSONObject> items = new ArrayList<>();
        if (filter.equals("channels") || filter.equals("all")) {
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject c = channels.getJSONObject(i);
                if (hasAll(c.getString("name") + " " + c.getString("handle") + " " + c.optString("description"), words)) items.add(channelItem(c));
            }
        }
        if (!filter.equals("channels")) {
            JSONArray videos = data.getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject v = videos.getJSONObject(i);
                if (filter.equals("music_songs") && !"Music".equals(v.optString("category"))) continue;
                if (hasAll(v.getString("title") + " " + channel(v.getString("channel")).getString("name"), words)) items.add(streamItem(v));
            }
        }
        JSONObject page = page(url, items, data.getJSONObject("pageSize").optInt(filter, data.getJSONObject("pageSize").getInt("search")));
        return json(corrected.equals(query) ? page : page.put("corrected", corrected));
    }

    private static boolean hasAll(String text, List<String> words) {
        for (String word : words) if (!text.toLowerCase(Locale.ROOT).contains(word)) return false;
        return true;
    }

    /** The page token is the URL's page parameter; the next page's URL carries the next one. */
    private static JSONObject page(HttpUrl url, List<JSONObject> items, int size) {
        int number = Math.max(1, Integer.parseInt(url.queryParameter("page") == null ? "1" : url.queryParameter("page")));
        int from = Math.min(items.size(), (number - 1) * size), to = Math.min(items.size(), from + size);
        JSONObject page = new JSONObject();
        try {
            page.put("items", new JSONArray(items.subList(from, to)));
            if (to < items.size()) page.put("next", url.newBuilder().setQueryParameter("page", String.valueOf(number + 1)).build().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return page;
    }

    private JSONObject streamItem(JSONObject v) throws JSONException {
        JSONObject creator = channel(v.getString("channel"));
        return new JSONObject().put("type", "stream").put("url", "https://www.youtube.com/watch?v=" + v.getString("id"))
                .put("name", v.getString("title")).put("uploader", creator.getString("name"))
                .put("uploaderUrl", "https://www.youtube.com/@" + creator.getString("handle"))
                .put("duration", v.getLong("duration")).put("streamType", v.optString("streamType", "VIDEO_STREAM"))
                .put("thumbnails", thumbnails("https://i.ytimg.com/vi/" + v.getString("id") + "/hqdefault.jpg", 480, 360));
    }

    private static JSONObject channelItem(JSONObject c) throws JSONException {
        JSONObject item = new JSONObject().put("type", "channel").put("url", "https://www.youtube.com/@" + c.getString("handle"))
                .put("name", c.getString("name")).put("description", c.optString("description"))
                .put("thumbnails", thumbnails("https://i.ytimg.com/avatar/" + c.getString("handle") + ".png", 176, 176));
        return c.has("subscribers") ? item.put("subscribers", c.getLong("subscribers")) : item;
    }

    private JSONObject watch(JSONObject v) throws JSONException {
        JSONObject info = streamItem(v).put("category", v.optString("category"));
        String id = v.getString("id");
        int size = audioSize(v);
        // Unlike YouTube, where itag 140 is AAC in MP4 and 251 is Opus in WebM, both entries here
        // lead to the same WAV tone from audio(). Their clen is that WAV's length, and lmt is one
        // fixed value for every video.
        return info.put("audio", new JSONArray()
                .put(audioStream(id, size, 140, "audio/mp4", "mp4a.40.2", 128000))
                .put(audioStream(id, size, 251, "audio/webm", "opus", 160000)));
    }

    private static JSONObject audioStream(String id, int size, int itag, String mime, String codec, int bitrate) throws JSONException {
        String url = new HttpUrl.Builder().scheme("https").host(AUDIO_HOST).addPathSegment("videoplayback")
                .addQueryParameter("id", id).addQueryParameter("itag", String.valueOf(itag))
                .addQueryParameter("clen", String.valueOf(size))
                .addQueryParameter("lmt", "1700000000000000").addQueryParameter("mime", mime).build().toString();
        return new JSONObject().put("url", url).put("delivery", "PROGRESSIVE_HTTP").put("mimeType", mime)
                .put("codec", codec).put("itag", itag).put("bitrate", bitrate).put("trackType", "ORIGINAL");
    }

    private static JSONArray thumbnails(String url, int width, int height) throws JSONException {
        return new JSONArray().put(new JSONObject().put("url", url).put("width", width).put("height", height));
    }

    private JSONObject video(String id) throws JSONException {
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) if (videos.getJSONObject(i).getString("id").equals(id)) return videos.getJSONObject(i);
        return null;
    }

    private JSONObject channel(String handle) throws JSONException {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) if (channels.getJSONObject(i).getString("handle").equals(handle)) return channels.getJSONObject(i);
        return null;
    }

    /** A 64-pixel square PNG of one colour, picked from the path. */
    private static MockResponse image(String path) throws IOException {
        // Unlike YouTube, whose hqdefault.jpg is a 480 by 360 JPEG, every artwork path gets this
        // 64-pixel PNG. The sizes stated in the thumbnail JSON therefore never match the picture.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
    }

    /** The tone lasts as long as the video (a live one, LIVE_SECONDS). */
    private static int audioSize(JSONObject v) {
        return HEADER + SAMPLE_RATE * (v.optInt("duration") > 0 ? v.optInt("duration") : LIVE_SECONDS);
    }

    /** An 8-bit mono PCM WAV square-wave tone, its pitch from the id; a Range asks one slice of it (206). */
    private MockResponse audio(String id, String range) throws JSONException {
        JSONObject v = video(id);
        if (v == null) return notFound();
        int size = audioSize(v), pitch = 220 + Math.floorMod(id.hashCode(), 8) * 55;
        byte[] wav = new byte[size];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size - HEADER);
        for (int i = HEADER; i < size; i++) wav[i] = (byte) ((i - HEADER) * pitch * 2 / SAMPLE_RATE % 2 == 0 ? 96 : 160);
        MockResponse response = new MockResponse().setHeader("Content-Type", "audio/wav").setHeader("Accept-Ranges", "bytes");
        Matcher asked = RANGE.matcher(range == null ? "" : range);
        if (!asked.matches()) return response.setBody(new Buffer().write(wav));
        int from = Integer.parseInt(asked.group(1));
        int to = asked.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Integer.parseInt(asked.group(2)));
        if (from > to) return response.setResponseCode(416).setHeader("Content-Range", "bytes */" + size);
        return response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + size)
                .setBody(new Buffer().write(wav, from, to - from + 1));
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setHeader("Content-Type", "application/json").setBody("{\"error\":\"Not found\"}");
    }
}
