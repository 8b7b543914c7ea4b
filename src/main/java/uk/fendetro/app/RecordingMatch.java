/*
 * Ranks video search results as candidate recordings of a requested artist and title. Both sides
 * are reduced to folded keys, with case, accents, apostrophes and punctuation removed. song,
 * baseTitle and FEAT strip labels, guest credits and version suffixes before comparing. rank drops
 * invalid or repeated results and those that do not credit the lead artist or contain the core
 * title. It then sorts the rest by Kind and small penalties and returns at most six, best first.
 */
package uk.fendetro.app;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class RecordingMatch {
    /**
     * Declared order matters because ordinal feeds the score, so ALIGNED sorts ahead of
     * CHECK_ARTISTS, which sorts ahead of OTHER_VERSION.
     */
    enum Kind { ALIGNED, CHECK_ARTISTS, OTHER_VERSION }
    static final YouTubeRepository.Rules MUSIC =
            new YouTubeRepository.Rules(true, "", "");
    private static final Pattern FEAT =
            Pattern.compile("(?i)\\b(?:feat(?:uring)?|ft)\\.?\\s+");
    private static final Pattern GUEST =
            Pattern.compile("(?i)[(\\[]\\s*(?:feat(?:uring)?|ft)\\.?\\s+[^)\\]]+[)\\]]");
    private static final Pattern LABEL =
            Pattern.compile("(?i)\\s*[(\\[]\\s*(?:official )?(?:music video|video|audio|lyrics?|lyric video|visuali[sz]er)\\s*[)\\]]\\s*$");
    private static final Pattern ARTIST_BREAK =
            Pattern.compile("(?i)\\s+(?:x|and|&|feat\\.?|ft\\.?)\\s+|,\\s+");
    /**
     * Applied only to folded lower-case text, so the pattern needs no case-insensitive flag.
     */
    private static final Pattern VERSION =
            Pattern.compile("\\b(?:remix|rmx|mix|edit|dub|bootleg|mashup|flip|refix|vip|rework|cover|karaoke|instrumental|live|acoustic|nightcore|sped up|speed up|slowed|reverb|clean|explicit|extended|rerecorded|version|remaster(?:ed)?)\\b");
    private static final Pattern MARKS = Pattern.compile("[\\p{M}'\u2019\u2018]+");
    private static final Pattern SYMBOL = Pattern.compile("[^\\p{L}\\p{Nd}]+");
    private static final Pattern CONTROL =
            Pattern.compile("[\\p{Cntrl}\\p{Cf}]");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    final YouTubeRepository.Track track;
    final Kind kind;
    /**
     * Lower is better, and it is compared only inside rank.
     */
    private final int rank;

    private RecordingMatch(YouTubeRepository.Track track, Kind kind, int rank) {
        this.track = track;
        this.kind = kind;
        this.rank = rank;
    }

    private static String fold(String value) {
        // NFKD splits accented letters so MARKS can drop the accents with apostrophes, then every
        // run of non-letters and non-digits becomes one space. For example, "Beyoncé's Song!"
        // gives "beyonces song".
        String ascii = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD);
        return SYMBOL.matcher(MARKS.matcher(ascii).replaceAll("")).replaceAll(" ").trim();
    }

    private static String song(String title) {
        // The trailing label goes first, then bracketed guest credits, then everything from the
        // first bare feat/ft. For example, "Track (feat. X) [Official Audio]" gives "Track".
        String visible = GUEST.matcher(LABEL.matcher(title).replaceFirst("")).replaceAll(" ");
        return FEAT.split(visible, 2)[0].trim();
    }

    private static String baseTitle(String title) {
        // Cuts at the first bracket or dash whose folded remainder holds a version word, so "Song
        // - Extended Mix" gives "song", while a dash with no such word after it stays in. Starting
        // at index 1 keeps a title that opens with a bracket from folding to empty.
        for (int i = 1; i < title.length(); i++) {
            char mark = title.charAt(i);
            if ((mark == '(' || mark == '[' || mark == '-' || mark == '\u2013' || mark == '\u2014')
                    && VERSION.matcher(fold(title.substring(i))).find())
                return fold(title.substring(0, i));
        }
        return fold(title);
    }

    private static boolean phrase(String text, String part) {
        // Padding both sides with spaces makes this a whole-word match, so "an" is not found in
        // "and more". An empty part never matches.
        return !part.isEmpty() && (" " + text + " ").contains(" " + part + " ");
    }

    private static boolean allWords(String requested, String actual) {
        // The connector words "and" and "x" are skipped. An empty requested string splits to one
        // empty word, which phrase rejects, so the result is false.
        for (String word : requested.split(" ")) {
            if (!word.equals("and") && !word.equals("x") && !phrase(actual, word)) return false;
        }
        return true;
    }

    private static boolean valid(YouTubeRepository.Track track) {
        // Accepts only an 11-char id of letters, digits, '_' or '-', a title up to 240 chars and a
        // channel up to 160 chars, with no control or format characters in either.
        return track != null
                && track.id != null && ID.matcher(track.id).matches()
                && track.title != null && track.channel != null
                && track.title.length() <= 240 && track.channel.length() <= 160
                && !CONTROL.matcher(track.title).find()
                && !CONTROL.matcher(track.channel).find();
    }

    static List<RecordingMatch> rank(String artist, String title, List<YouTubeRepository.Track> results) {
        List<RecordingMatch> out = new ArrayList<>();
        // Only the text before the first separator counts as the lead artist, so "A & B" gives
        // primary "a" and allArtists "a b".
        String primary = fold(ARTIST_BREAK.split(artist, 2)[0]);
        String allArtists = fold(artist);
        String songKey = fold(song(title));
        String core = baseTitle(song(title));
        String requestedTitle = fold(FEAT.matcher(title).replaceAll(" "));
        // A request that folds to nothing, or a null result list, gives an empty list rather than
        // matching everything.
        if (core.isEmpty() || primary.isEmpty() || results == null) return Collections.emptyList();
        Set<String> seen = new HashSet<>();
        for (YouTubeRepository.Track item : results) {
            // Repeated ids keep only their first occurrence.
            if (!valid(item) || !seen.add(item.id)) continue;
            // A channel named "Artist - Topic" folds to "artist topic", and removing the suffix
            // leaves "artist", which can then equal primary.
            String channel = fold(item.channel).replaceFirst(" topic$", "");
            String candidateSong = fold(song(item.title));
            String full = fold(item.title) + " " + channel;
            // The lead artist must appear as a word in the channel or open the song text, and the
            // core title must appear as words in the song text. Results failing either test are
            // dropped, not ranked low.
            boolean credited = phrase(channel, primary) || candidateSong.startsWith(primary + " ");
            if (!credited || !phrase(candidateSong, core)) continue;
            // The song text must equal the requested song key, either bare or prefixed by all
            // artists or by the lead artist.
            boolean sameMaster = candidateSong.equals(songKey) || candidateSong.equals(allArtists + " " + songKey)
                    || candidateSong.equals(primary + " " + songKey);
            boolean topic = channel.equals(primary) || channel.equals(allArtists)
                    || channel.startsWith(primary + " and ");
            boolean fullCredits = allWords(allArtists, full) && allWords(requestedTitle, full);
            // A duration over 20 minutes or a known one under 30 seconds, or a version word in a
            // non-matching channel name, pushes an otherwise identical title into OTHER_VERSION. A
            // duration of 0 or less counts as unknown.
            boolean mismatchedVersion = item.durationSeconds > 20 * 60
                    || item.durationSeconds > 0 && item.durationSeconds < 30
                    || VERSION.matcher(channel).find() && !topic;
            Kind kind;
            if (sameMaster && !mismatchedVersion)
                kind = fullCredits && topic && (!FEAT.matcher(item.title).find() || FEAT.matcher(title).find())
                        ? Kind.ALIGNED : Kind.CHECK_ARTISTS;
            else kind = Kind.OTHER_VERSION;
            // Penalties add at most 3+2+1 = 6, below the step of 10 between kinds, so kind always
            // dominates. A CHECK_ARTISTS match from another channel with unknown duration scores
            // 10+3+1 = 14, still ahead of any OTHER_VERSION at 20 or more.
            int score = kind.ordinal() * 10 + (topic ? 0 : 3) + (fullCredits ? 0 : 2)
                    + (item.durationSeconds > 0 ? 0 : 1);
            out.add(new RecordingMatch(item, kind, score));
        }
        // List.sort is stable, so equal scores keep the order the results arrived in.
        out.sort(Comparator.comparingInt(m -> m.rank));
        // The first six are copied into a fresh list before wrapping, so the returned list does
        // not depend on out.
        return Collections.unmodifiableList(new ArrayList<>(out.subList(0, Math.min(out.size(), 6))));
    }
}
