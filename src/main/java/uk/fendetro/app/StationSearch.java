/*
 * Matches query text against saved stations, their shows and the built-in BBC station list. fold
 * brings both sides to lowercase, accent-free words with the number words one to six turned into
 * digits, and matches requires every query word to appear as a substring of the folded text. mine
 * and bbc return hits with exact or suffix matches first, and byPage indexes stations by their
 * station key.
 */
package uk.fendetro.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class StationSearch {
    static final class Match {
        final RadarStore.Station station;
        final RadarStore.Show show;
        final boolean exact;
        Match(RadarStore.Station station, RadarStore.Show show, boolean exact) {
            this.station = station; this.show = show; this.exact = exact;
        }
    }
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{Nd}]+");
    private static final Pattern NUMBER_WORDS = Pattern.compile("\\b(one|two|three|four|five|six)\\b");
    private static final String[] NUMBERS = {"one", "two", "three", "four", "five", "six"};
    /**
     * Folded name, region title and code of each BBC station, built once so searches do not refold
     * them.
     */
    private static final Map<String, String> BBC_TEXT = new LinkedHashMap<>();
    static {
        for (BbcStation station : BbcStation.ALL)
            BBC_TEXT.put(station.code, fold(station.name + " " + station.region.title + " " + station.code.replace('_', ' ')));
    }
    private StationSearch() { }
    static String fold(String text) {
        // NFD splits accented letters into a base letter plus marks, which MARKS then removes:
        // "Café" becomes "cafe".
        text = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        // Each run of non-letters and non-digits becomes one space: "Radio-1 (UK)" becomes "radio
        // 1 uk".
        text = SEPARATORS.matcher(MARKS.matcher(text).replaceAll(""))
                .replaceAll(" ").trim();
        if (NUMBER_WORDS.matcher(text).find())
            for (int i = 0; i < NUMBERS.length; i++)
                text = text.replaceAll("\\b" + NUMBERS[i] + "\\b", String.valueOf(i + 1));
        // E.g. "Radio One Xtra" folds to "radio 1 xtra" and then to "radio 1xtra".
        return text.replace("1 xtra", "1xtra").replace("1 extra", "1xtra");
    }
    static boolean matchesText(String text, String query) {
        return query.trim().isEmpty() || matches(fold(text), fold(query).split(" "));
    }
    private static boolean matches(String haystack, String[] terms) {
        // Terms match as substrings, so "fm" also hits "fmx"; the empty term left by an empty
        // query matches any text.
        for (String term : terms) if (!haystack.contains(term)) return false;
        return true;
    }
    static List<Match> mine(List<RadarStore.Station> stations, String query) {
        String normalized = fold(query); String[] terms = normalized.split(" ");
        List<Match> matches = new ArrayList<>();
        for (RadarStore.Station station : stations) {
            // An empty folded query lists every station, with no show and not exact.
            if (normalized.isEmpty()) { matches.add(new Match(station, null, false)); continue; }
            String host = station.live.isEmpty() ? "" : RadarLinks.host(station.live);
            String station_text = fold(station.name + " " + station.note + " " + host);
            BbcStation bbc = BbcStation.fromPage(station.live);
            if (bbc != null) station_text += " " + BBC_TEXT.get(bbc.code);
            // A station-level hit adds one Match and skips its shows; otherwise each matching show
            // adds its own Match.
            if (matches(station_text, terms)) {
                matches.add(new Match(station, null, fold(station.name).equals(normalized)));
                continue;
            }
            for (RadarStore.Show show : station.shows) {
                String text = station_text + " " + fold(show.name) + " " + fold(RadarLinks.host(show.page));
                if (matches(text, terms)) matches.add(new Match(station, show, fold(show.name).equals(normalized)));
            }
        }
        // The sort is stable and false orders before true, so exact hits come first and otherwise
        // keep station order.
        matches.sort(Comparator.comparing((Match match) -> !match.exact));
        return matches;
    }
    static List<BbcStation> bbc(String query, BbcStation.Region region) {
        String normalized = fold(query); String[] terms = normalized.split(" ");
        List<BbcStation> stations = new ArrayList<>();
        for (BbcStation station : BbcStation.ALL)
            if ((region == null || region == station.region) && matches(BBC_TEXT.get(station.code), terms)) stations.add(station);
        // Stations whose folded name ends with the query move to the front.
        if (!normalized.isEmpty()) stations.sort(Comparator.comparing(station ->
                !fold(station.name).endsWith(normalized)));
        return stations;
    }
    static Map<String, RadarStore.Station> byPage(List<RadarStore.Station> stations) {
        Map<String, RadarStore.Station> result = new LinkedHashMap<>();
        // A later station with the same key replaces the value but keeps the first one's position
        // in the map.
        for (RadarStore.Station station : stations)
            if (!station.live.isEmpty()) result.put(RadarLinks.stationKey(station.live), station);
        return result;
    }
}
