/*
 * Derives a version-tagged SHA-256 fingerprint of one audio stream format, or empty when the URL
 * fails validation. create accepts only https URLs on googlevideo.com or its subdomains, on the
 * default or 443 port, with no user info or fragment, and requires exactly one positive itag, clen
 * and lmt in the query. Those query values plus the passed client, authority, mime, codecs and
 * bitrate are hashed together. contentLength uses create as a validity check, then reads clen from
 * the same query.
 */
package uk.fendetro.app;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Builds a stable identity for one audio stream format from its URL and metadata. */
final class AudioCacheFormatIdentity {
    private AudioCacheFormatIdentity() {
    }

    static String create(String url, int itag, String client, String authority,
                         String mime, String codecs, int bitrate) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawFragment() != null
                    || !(host.equalsIgnoreCase("googlevideo.com")
                    || host.toLowerCase(Locale.ROOT).endsWith(".googlevideo.com"))) return "";
            String query = uri.getRawQuery();
            if (query == null) return "";
            String requestItag = null;
            String clen = null;
            String lmt = null;
            String xtags = null;
            String audioTrackId = null;
            String id = null;
            // Limit -1 keeps empty pairs; names are URL-decoded before comparing, and unknown
            // names are ignored.
            for (String pair : query.split("&", -1)) {
                int separator = pair.indexOf('=');
                // A pair without '=' is a name with an empty value.
                String name = URLDecoder.decode(separator < 0 ? pair : pair.substring(0, separator), "UTF-8");
                if (!(name.equals("itag") || name.equals("clen") || name.equals("lmt")
                        || name.equals("xtags") || name.equals("audio_track_id") || name.equals("id"))) continue;
                String value = separator < 0 ? "" : URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
                if (name.equals("xtags") || name.equals("audio_track_id") || name.equals("id")) {
                    // xtags, audio_track_id and id are optional but must be non-empty, at most
                    // 1024 chars and appear once; a repeat rejects the URL.
                    if (value.isEmpty() || value.length() > 1024) return "";
                    if (name.equals("xtags")) {
                        if (xtags != null) return "";
                        xtags = value;
                    } else if (name.equals("audio_track_id")) {
                        if (audioTrackId != null) return "";
                        audioTrackId = value;
                    } else {
                        if (id != null) return "";
                        id = value;
                    }
                    continue;
                }
                // Canonical form, e.g. "0140" becomes "140", so equal numbers hash alike.
                String number = positiveNumber(value);
                if (number == null) return "";
                if (name.equals("itag")) {
                    if (requestItag != null) return "";
                    requestItag = number;
                } else if (name.equals("clen")) {
                    if (clen != null) return "";
                    clen = number;
                } else {
                    if (lmt != null) return "";
                    lmt = number;
                }
            }
            if (requestItag == null || clen == null || lmt == null) return "";
            // A positive itag argument must equal the URL's; zero or negative skips the check.
            if (itag > 0 && !requestItag.equals(Integer.toString(itag))) return "";
            // Negative bitrates count as 0 in both the hash and the suffix.
            int observedBitrate = Math.max(0, bitrate);
            // Length prefixes keep fields apart: "ab","c" gives "2:ab1:c" but "a","bc" gives
            // "1:a2:bc". Null hashes like empty.
            String input = field(requestItag) + field(clen) + field(lmt)
                    + field(client) + field(authority) + field(xtags) + field(audioTrackId)
                    + field(id)
                    + field(mime == null ? "" : mime.toLowerCase(Locale.ROOT)) + field(codecs)
                    + field(Integer.toString(observedBitrate));
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            // Result is "v3:", 64 lowercase hex digits, ':' and the bitrate, e.g. ending
            // ":128000".
            StringBuilder result = new StringBuilder("v3:");
            for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return result.append(':').append(observedBitrate).toString();
        } catch (Exception ignored) {
            // Any URI, decoding or digest failure yields empty.
            return "";
        }
    }

    static long contentLength(String url, int itag, String client, String authority,
                              String mime, String codecs, int bitrate) {
        // Validation by create ensures exactly one positive clen, so the loop returns at the first
        // clen it meets.
        if (create(url, itag, client, authority, mime, codecs, bitrate).isEmpty()) return -1L;
        try {
            for (String pair : new URI(url).getRawQuery().split("&", -1)) {
                int separator = pair.indexOf('=');
                String name = URLDecoder.decode(separator < 0 ? pair : pair.substring(0, separator), "UTF-8");
                if (!name.equals("clen")) continue;
                long result = Long.parseLong(URLDecoder.decode(pair.substring(separator + 1), "UTF-8"));
                return result > 0L ? result : -1L;
            }
        } catch (Exception ignored) {
        }
        return -1L;
    }

    private static String positiveNumber(String value) {
        // One to twenty ASCII digits; zero in any form, such as "000", gives null.
        if (value == null || !value.matches("[0-9]{1,20}")) return null;
        BigInteger number = new BigInteger(value);
        return number.signum() > 0 ? number.toString() : null;
    }

    private static String field(String value) {
        if (value == null) value = "";
        // Null counts as empty, e.g. "abc" becomes "3:abc".
        return value.length() + ":" + value;
    }
}
