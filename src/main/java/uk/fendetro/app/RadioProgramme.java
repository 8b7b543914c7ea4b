/*
 * Holds shared value types and helpers for radio episodes read from two page sources: BbcProgramme
 * is tried first and NtsProgramme is the fallback whenever the first yields an empty string. An
 * Episode holds either kind, told apart by whether ntsShow is empty, and builds its player and
 * programme addresses from that. A Client fetches pages of Episodes and one Tracklist per episode
 * through callbacks. Each Credit in a Tracklist becomes a RadarStore.Find labelled from its
 * episode. The date and join helpers build the strings an Episode displays.
 */
package uk.fendetro.app;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class RadioProgramme {
    private static final String BBC = "https://www.bbc.co.uk/";
    /**
     * Formats in the BbcSchedule.UK zone as day, abbreviated English month name and full year.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMM uuuu", Locale.ENGLISH).withZone(BbcSchedule.UK);

    private RadioProgramme() {}

    static String series(RadarStore.ShowLink l) {
        String bbc = BbcProgramme.series(l);
        // When BbcProgramme yields nothing for the link, the answer comes from NtsProgramme
        // reading l.page instead.
        return bbc.isEmpty() ? NtsProgramme.series(l.page) : bbc;
    }

    static Episode fromPage(String page) {
        String id = BbcProgramme.episodeId(page);
        // A found BbcProgramme id gives a minimal episode with a fixed show label, a placeholder
        // title and empty version, date and duration, and the constructor still rejects an id that
        // fails BbcSchedule.PID. Otherwise the page is parsed by NtsProgramme.
        return !id.isEmpty()
                ? new Episode(id, "", "BBC Sounds", "Episode", "", "")
                : NtsProgramme.fromPage(page);
    }

    static String date(Instant when) {
        // A null instant gives an empty string, which join then skips.
        return when == null ? "" : DATE.format(when);
    }

    static String join(String a, String b) {
        // Joins with a middle dot between spaces and drops empty parts: ("a", "") gives "a", ("",
        // "") gives "", and ("a", "b") gives "a · b".
        return a.isEmpty() ? b : b.isEmpty() ? a : a + " \u00b7 " + b;
    }

    interface Client {
        int pageSize();

        void episodes(String slug, int page, Consumer<Episodes> result);

        void tracks(Episode episode, Consumer<Tracklist> result);

        void cancel();
    }

    static final class Episodes {
        final List<Episode> rows;
        final int next;

        Episodes(List<Episode> rows, int next) {
            // unmodifiableList wraps without copying, so holders cannot edit rows but still see
            // later edits the caller makes to the list it passed.
            this.rows = Collections.unmodifiableList(rows);
            this.next = next;
        }
    }

    static final class Episode {
        final String ntsShow;
        final String pid;
        final String version;
        final String show;
        final String title;
        final String date;
        final String duration;

        Episode(String pid, String version, String show, String title, String date, String duration) {
            this(pid, version, show, title, date, duration, "");
        }

        Episode(String pid, String version, String show, String title, String date, String duration,
                String ntsShow) {
            // An empty ntsShow marks a BbcProgramme episode, whose pid must match BbcSchedule.PID,
            // as must version when it is given. Otherwise ntsShow and pid must both pass
            // NtsProgramme.slug and version must be empty. Any failure throws before a field is
            // set.
            if (ntsShow.isEmpty()) {
                if (!BbcSchedule.PID.matcher(pid).matches()
                        || !version.isEmpty() && !BbcSchedule.PID.matcher(version).matches()) {
                    throw new IllegalArgumentException("Invalid BBC episode.");
                }
            } else if (!NtsProgramme.slug(ntsShow) || !NtsProgramme.slug(pid) || !version.isEmpty()) {
                throw new IllegalArgumentException("Invalid NTS episode.");
            }
            this.ntsShow = ntsShow;
            this.pid = pid;
            this.version = version;
            this.show = show;
            this.title = title;
            this.date = date;
            this.duration = duration;
        }

        String player() {
            return ntsShow.isEmpty()
                    ? "https://www.bbc.co.uk/sounds/play/" + pid
                    : "https://www.nts.live/shows/" + ntsShow + "/episodes/" + pid;
        }

        String programme() {
            // For NtsProgramme episodes the programme address is the same as the player address.
            return ntsShow.isEmpty() ? "https://www.bbc.co.uk/programmes/" + pid : player();
        }

        String detail() {
            // Date and duration are joined, and whichever is empty is skipped.
            return join(date, duration);
        }

        String source() {
            // Show and date form the head. The title is appended only when it differs from the
            // show and head plus title fit in 297 chars, so with the 3-char separator an appended
            // result is at most 300 chars. A 290-char head with a 10-char title returns the head
            // alone.
            String head = join(show, date);
            return title.equals(show) || head.length() + title.length() > 297 ? head : join(head, title);
        }
    }

    static final class Tracklist {
        final Episode episode;
        final List<Credit> rows;
        final boolean original;

        Tracklist(Episode episode, List<Credit> rows, boolean original) {
            this.episode = episode;
            // Unlike Episodes, rows is stored as passed, with no read-only wrapper.
            this.rows = rows;
            this.original = original;
        }

        RadarStore.Find find(Credit credit) {
            // Fills a Find from the episode's source label and player address, then the credit's
            // artist, title and offset, stamped with the current wall-clock time. When original is
            // set, a note says replay timings may differ.
            return new RadarStore.Find(null, episode.source(), episode.player(), credit.artist,
                    credit.title, original ? "Original broadcast. Replay timings may differ." : "",
                    credit.offset, System.currentTimeMillis(), false);
        }
    }

    static final class Credit {
        final String artist;
        final String title;
        final String offset;

        Credit(String artist, String title, int seconds) {
            this.artist = artist;
            this.title = title;
            // Offsets under an hour show as m:ss and those under a day as h:mm:ss, while negative
            // or day-or-longer values give an empty string. For example, 75 gives "1:15" and 3725
            // gives "1:02:05". Locale.UK keeps the digits Latin whatever the device locale.
            offset = seconds < 0 || seconds >= 24 * 3600 ? "" : seconds < 3600
                    ? String.format(Locale.UK, "%d:%02d", seconds / 60, seconds % 60)
                    : String.format(Locale.UK, "%d:%02d:%02d", seconds / 3600,
                            seconds / 60 % 60, seconds % 60);
        }
    }
}
