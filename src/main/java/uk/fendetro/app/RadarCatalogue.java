/*
 * Supplies hard-coded starter data: four stations with their shows, one extra station, one extra
 * show, and example episodes with track picks. schedulePage and example look entries up by the key
 * that RadarLinks.key gives for a page address. When nothing matches, they return an empty string
 * or null.
 */
package uk.fendetro.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Starter stations, shows and example episodes. */
final class RadarCatalogue {
    static final String UNSIGNED = "Unsigned Radio";
    private static final String GARAGE = "https://www.nts.live/shows/uk-garage-evolutions";
    private static final String RINSE = "https://www.rinse.fm/shows/interplanetary-criminal";
    private static final String RUBY = "https://www.nts.live/shows/ruby-savage";
    private static final String GILLES = "https://www.worldwidefm.net/hosts/gilles-peterson";

    private RadarCatalogue() {}

    /**
     * Each call returns a new list that can be modified, but each station's show list is
     * immutable, either a singleton or empty. The first argument of each station matches one of
     * the four keys that RadarArtwork maps to fixed styles.
     */
    static List<RadarStore.Station> starters() {
        return new ArrayList<>(Arrays.asList(
                new RadarStore.Station("rinse", "Rinse FM", "https://www.rinse.fm/channels/uk",
                        "UK garage · 2-step · Underground dance", "", Collections.singletonList(
                        new RadarStore.Show("interplanetary", "Interplanetary Criminal", RINSE, ""))),
                new RadarStore.Station("nts", "NTS", "https://www.nts.live/",
                        "Soul · Lovers rock · Disco", "", Collections.singletonList(
                        new RadarStore.Show("ruby", "Radiant Life with Ruby Savage", RUBY, ""))),
                new RadarStore.Station("worldwide", "Worldwide FM", "https://www.worldwidefm.net/",
                        "Jazz · Soul · Guest sessions", "", Collections.singletonList(
                        new RadarStore.Show("gilles", "Gilles Peterson", GILLES, ""))),
                new RadarStore.Station("unsigned", UNSIGNED, "https://streamit2.me/",
                        "Original music from independent artists", "",
                        Collections.<RadarStore.Show>emptyList())));
    }

    /**
     * This station is built with an empty show list. Unlike the starters, it passes a non-empty
     * fifth argument.
     */
    static RadarStore.Station miSoul() {
        return new RadarStore.Station("misoul", "Mi-Soul Radio", "https://mi-soul.com/",
                "Soul · R&B", "https://mi-soul.com/playlist/", Collections.<RadarStore.Show>emptyList());
    }

    static RadarStore.Show garage() {
        return new RadarStore.Show("garage", "UK Garage Evolutions", GARAGE, "");
    }

    /** An example episode with selected tracks as artist/title pairs. */
    static final class Episode {
        final String date;
        final String url;
        /**
         * The varargs array is stored as passed, not copied, and it may be empty.
         */
        final String[][] selections;
        Episode(String date, String url, String[]... selections) {
            this.date = date;
            // The address is kept in the form RadarLinks.url returns, not as given.
            this.url = RadarLinks.url(url);
            this.selections = selections;
        }
    }

    /**
     * Only the three keys written in the case labels match. Any other key, including the fourth
     * starter station's, gives an empty string rather than null.
     */
    static String schedulePage(String stationUrl) {
        switch (RadarLinks.key(stationUrl)) {
            case "https://www.nts.live/": return "https://www.nts.live/schedule";
            case "https://www.rinse.fm/channels/uk": return "https://www.rinse.fm/schedule";
            case "https://www.worldwidefm.net/": return "https://www.worldwidefm.net/schedule";
            default: return "";
        }
    }

    /**
     * The case labels are the show page constants, so garage() and the three starter shows each
     * map to one episode. Any other show gives null, which callers must check. The show argument
     * must not be null.
     */
    static Episode example(RadarStore.Show show) {
        switch (RadarLinks.key(show.page)) {
            case GARAGE: return new Episode(
                    "25 Jul 2021",
                    "https://www.nts.live/shows/uk-garage-evolutions/episodes/time-is-ripe-jeremy-sylvester-25th-july",
                    new String[]{"M.J. Cole", "Flava Fever"},
                    new String[]{"Kristine Blond", "Love Shy (Club Asylum Radio Mix)"});
            case GILLES: return new Episode(
                    "26 Nov 2026",
                    "https://www.worldwidefm.net/episode/gilles-peterson-26-11-2026",
                    new String[]{"Stevie Wonder", "I’m Into Livin’"},
                    new String[]{"Gunther Fischer Quintet", "Japanische Nägel"},
                    new String[]{"Viva Brasil", "Skindo-Le-Le"});
            // This episode passes no selections, so its selections array is empty.
            case RINSE: return new Episode(
                    "13 Nov 2026",
                    "https://www.rinse.fm/episodes/interplanetary-criminal-13-11-2026-1900");
            case RUBY: return new Episode(
                    "13 Sep 2026",
                    "https://www.nts.live/shows/ruby-savage/episodes/ruby-savage-13th-september-2026",
                    new String[]{"Nina Simone", "Come Ye"},
                    new String[]{"The Carmets", "Silver Moon Beach"},
                    new String[]{"Sandra Cross", "I Lived For You"});
            default: return null;
        }
    }
}
