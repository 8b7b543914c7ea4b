/*
 * Normalises user-entered links to canonical HTTPS URLs, derives comparison keys for stations,
 * shows and links, and turns shared text into a link with an optional artist and title. url is the
 * gate the other helpers rely on: host, key, showKey and isUnsignedTrack parse with HttpUrl.get
 * and expect a valid URL, and every rejection surfaces as an IllegalArgumentException carrying a
 * message that can be shown to the user. share combines url, host and isUnsignedTrack to read a
 * shared message.
 */
package uk.fendetro.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

final class RadarLinks {
    /**
     * Also used by RadarForms to tell URL fields apart from other inputs.
     */
    static final int MAX_URL = 2048;
    static final class Share { final String url, artist, title; Share(String u,String a,String t){url=u;artist=a;title=t;} }

    private static final Pattern WEB = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"“”]+");
    private static final Pattern SONG = Pattern.compile("(?is)^\\s*Check out [\"“](.+?)[\"”] by (.+?)\\s*$");
    /**
     * Matches control or format characters, a backslash, or a percent-encoded C0 control or DEL.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\p{Cf}\\\\]|(?i:%(?:0[0-9a-f]|1[0-9a-f]|7f))");
    /**
     * Accepts m:ss with up to three minute digits, or h:mm:ss with up to two hour digits: "123:45"
     * and "1:23:40" pass, "1:60" does not.
     */
    private static final Pattern OFFSET = Pattern.compile("(?:\\d{1,3}:[0-5]\\d|\\d{1,2}:[0-5]\\d:[0-5]\\d)");

    private RadarLinks() {}

    static String url(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return "";
        if (!text.contains("://")) text = "https://" + text;
        if (text.length() > MAX_URL || CONTROL.matcher(text).find()) throw badLink();
        try {
            URI parsed = new URI(text);
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null || parsed.getRawUserInfo() != null
                    || parsed.getRawAuthority().contains("%") || !parsed.getHost().contains(".")
                    || parsed.getHost().endsWith(".") || parsed.getPort() > 65535 || parsed.getPort() == 0) throw badLink();
            HttpUrl cleaned = HttpUrl.get(text);
            if (!cleaned.isHttps() || !parsed.getHost().equalsIgnoreCase(cleaned.host()) || cleaned.toString().length() > MAX_URL) throw badLink();
            return cleaned.toString();
        } catch (URISyntaxException | IllegalArgumentException error) {
            throw badLink();
        }
    }

    private static IllegalArgumentException badLink() {
        return new IllegalArgumentException("Enter an HTTPS web page without sign-in details.");
    }

    static String host(String url) {
        return HttpUrl.get(url).host().replaceFirst("^www\\.", "");
    }

    static String key(String url) {
        if (url.isEmpty()) return "";
        HttpUrl parsed = HttpUrl.get(url);
        HttpUrl.Builder builder = parsed.newBuilder();
        for (String name : parsed.queryParameterNames()) {
            String q = name.toLowerCase(Locale.ROOT);
            if (q.startsWith("utm_") || q.equals("fbclid") || q.equals("gclid")) builder.removeAllQueryParameters(name);
        }
        String path = parsed.encodedPath();
        if (path.length() > 1 && path.endsWith("/")) builder.encodedPath(path.substring(0, path.length() - 1));
        return builder.build().toString();
    }

    /**
     * When BbcStation recognises the page, its live value is the key.
     */
    static String stationKey(String url) { if (url.isEmpty()) return ""; BbcStation bbc = BbcStation.fromPage(url); return bbc == null ? key(url) : bbc.live; }

    static String showKey(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        if (parsed.isHttps() && parsed.port() == 443 && host(url).equals("bbc.co.uk")
                && parsed.encodedPath().matches("/sounds/(?:brand|series)/[a-z0-9]{8,16}/?"))
            return "bbc:" + parsed.pathSegments().get(2);
        return key(url);
    }

    /**
     * Blank input is allowed and returns "".
     */
    static String offset(String value) {
        String text = value == null ? "" : value.trim();
        if (!text.isEmpty() && !OFFSET.matcher(text).matches())
            throw new IllegalArgumentException("Use minutes and seconds (23:40) or hours too (1:23:40).");
        return text;
    }

    static boolean isUnsignedTrack(String url) {
        if (url.isEmpty()) return false;
        HttpUrl parsed = HttpUrl.get(url);
        return parsed.port() == 443 && host(url).equals("streamit2.me") && parsed.encodedPath().matches("/track/[^/]+/?");
    }

    /**
     * The whole query is encoded as one path segment, so slashes in it cannot add segments.
     */
    static String spotify(String query) {
        return new HttpUrl.Builder().scheme("https").host("open.spotify.com").addPathSegment("search").addPathSegment(query).build().toString();
    }

    /**
     * Reads selected text as artist then title, split by a spaced hyphen, en or em dash, or a line
     * break. The -1 limit keeps trailing empty parts, so "A - B - " gives three parts and is
     * rejected.
     */
    private static Share selectedSong(String selected) {
        String text = selected.trim();
        if (text.length() > 408 || text.contains("://") || text.contains("<") || text.contains(">")) return null;
        String[] parts = text.split("(?:\\h+[–—-]\\h+|\\h*\\r?\\n\\h*)", -1);
        if (parts.length != 2 || text.matches("(?is).*(?:javascript|data|file|intent|mailto):.*")) return null;
        for (String part : parts) {
            if (part.trim().isEmpty() || part.length() > 200 || CONTROL.matcher(part).find()) return null;
        }
        return new Share("", parts[0].trim(), parts[1].trim());
    }

    /**
     * Only text with exactly one link is accepted; a second link returns null. Trailing
     * punctuation and an unmatched ")" are trimmed off the link. YouTube links and invalid links
     * return null. For 'Check out "Song" by Artist' before a streamit2.me track link, the result
     * carries artist "Artist" and title "Song"; any other link comes back with empty artist and
     * title. Text with no link falls back to selectedSong.
     */
    static Share share(String text) {
        if (text == null || text.length() > 16384) return null;
        Matcher links = WEB.matcher(text);
        if (!links.find()) return selectedSong(text);
        String before = text.substring(0, links.start());
        String raw = links.group().replaceFirst("[.,!;]+$", "");
        if (raw.endsWith(")") && !raw.contains("(")) raw = raw.substring(0, raw.length() - 1);
        if (links.find()) return null;
        try {
            String url = url(raw); String host = host(url);
            if (host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be")) return null;
            Matcher song = SONG.matcher(before);
            if (isUnsignedTrack(url) && song.matches()) {
                String title = song.group(1).trim(), artist = song.group(2).trim();
                if (title.length() <= 200 && artist.length() <= 200) return new Share(url, artist, title);
            }
            return new Share(url, "", "");
        } catch (IllegalArgumentException invalid) { return null; }
    }
}
