/*
 * Turns one day's JSON from the BBC schedule API into sorted, de-duplicated broadcasts for a
 * single station, then filters and ranks them for search. parse keeps only rows for the station
 * that overlap the UK-local day and gives each a link to either its brand or series page or its
 * episode page. filter returns every match in order, or in browse mode collapses matches to one
 * row per show and sorts them by relevance. Broadcast uses the instant passed in to choose between
 * live audio, a replay and a details page.
 */
package uk.fendetro.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure parsing and relevance ranking for one UK-local BBC Sounds schedule day. */
final class BbcSchedule {
	private static final String BBC = "https://www.bbc.co.uk/";
	/**
	 * Checked against the body's char count before any JSON parsing.
	 */
	static final int MAX_BYTES = 1024 * 1024;
	static final ZoneId UK = ZoneId.of("Europe/London");
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
		.withZone(UK);
	/**
	 * Also used by BbcProgrammeClient to validate series ids and here to validate versions.
	 */
	static final Pattern PID = Pattern.compile("[a-z0-9]{8,16}");
	static final Pattern EPISODE = Pattern.compile("urn:bbc:radio:episode:([a-z0-9]{8,16})");

	private BbcSchedule() {}

	static List<Broadcast> parse(BbcStation station, LocalDate day, String body)
		throws JSONException {
		if (body.length() > MAX_BYTES) throw new JSONException("Schedule too large");
		JSONArray rows = new JSONObject(body).getJSONArray("data");
		if (rows.length() > 512) throw new JSONException("Too many broadcasts");
		// Bounds are taken in UK time, so a clock-change day spans 23 or 25 hours.
		Instant dayStart = day.atStartOfDay(UK).toInstant();
		Instant dayEnd = day.plusDays(1).atStartOfDay(UK).toInstant();
		List<Broadcast> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject o = rows.optJSONObject(i);
			if (o == null || !station.code.equals(o.optString("service_id"))) continue;
			Instant start = RadioJson.moment(o, "start");
			Instant end = RadioJson.moment(o, "end");
			// Keeps rows overlapping the half-open day and drops any starting over a day before it
			// or ending over a day after it; a 23:00–01:00 broadcast overlaps two days and is
			// parsed for both.
			if (start == null || end == null || !end.isAfter(start) || !end.isAfter(dayStart) ||
				!start.isBefore(dayEnd) || start.isBefore(dayStart.minusSeconds(86400)) ||
				end.isAfter(dayEnd.plusSeconds(86400))) continue;
			JSONObject titles = o.optJSONObject("titles");
			String primary = RadioJson.text(titles, "primary");
			String subtitle = RadioJson.text(titles, "secondary");
			Matcher m = EPISODE.matcher(o.optString("urn", ""));
			String episode = m.matches() ? m.group(1) : "";
			JSONObject container = o.optJSONObject("container");
			String type = RadioJson.text(container, "type");
			String containerId = RadioJson.text(container, "id");
			String series = RadioJson.text(container, "title");
			// A brand or series container with a valid id gives a show-level link; otherwise the
			// row is kept only if its URN names an episode.
			boolean brand = ("brand".equals(type) || "series".equals(type)) && PID.matcher(containerId).matches();
			if (!brand && episode.isEmpty()) continue;
			String title = brand && !series.isEmpty() ? series : primary;
			if (title.isEmpty()) continue;
			if (primary.isEmpty()) primary = title;
			// Yields either sounds/brand/<id>, sounds/series/<id> or programmes/<episode>; the
			// last ShowLink argument is true only for episode links.
			String page = BBC + (brand ? "sounds/" + type + "/" + containerId : "programmes/" + episode);
			// The same slot and page appearing twice in the feed produce one row.
			String key = start + "|" + page;
			if (!seen.add(key)) continue;
			out.add(new Broadcast(station, start, end,
				new RadarStore.ShowLink(station.name, title, page, !brand),
				primary, subtitle, episode, o.optJSONObject("playable_item")));
		}
		out.sort(Comparator.comparing(b -> b.start));
		return Collections.unmodifiableList(out);
	}

	static List<Broadcast> filter(List<Broadcast> source, String query, boolean browse, Instant now) {
		List<Broadcast> out = new ArrayList<>();
		Map<String, Broadcast> shows = new LinkedHashMap<>();
		for (Broadcast b : source) {
			if (!b.matches(query)) continue;
			if (!browse) { out.add(b); continue; }
			Broadcast existing = shows.get(b.show.key);
			// In browse mode the first kept row that has not ended stays; ended rows are replaced
			// by later ones. Shows at 09:00 and 15:00 with now at 12:00 keep the 15:00 row.
			if (existing != null && existing.end.isAfter(now)) continue;
			shows.put(b.show.key, b);
		}
		if (!browse) return out;
		out.addAll(shows.values());
		// Relevance is computed once per show key so the comparator stays cheap.
		Map<String, Integer> rank = new LinkedHashMap<>();
		for (Broadcast b : out) rank.put(b.show.key, b.relevance(query));
		// Orders by relevance (0 exact name, 1 name match, 2 other text), then rows still running
		// or upcoming before ended ones, since false sorts first, then start.
		out.sort(Comparator.comparingInt((Broadcast b) -> rank.get(b.show.key))
			.thenComparing(b -> !b.end.isAfter(now)).thenComparing(b -> b.start));
		return out;
	}

	static final class Broadcast {
		final Instant start;
		final Instant end;
		final RadarStore.ShowLink show;
		final String title;
		final String subtitle;
		private final String live;
		private final String episode;
		private final boolean playable;
		private final String version;
		private final Instant availableFrom;
		private final Instant availableUntil;

		Broadcast(BbcStation station, Instant start, Instant end, RadarStore.ShowLink show,
			String title, String subtitle, String episode, JSONObject playable) {
			this.start = start;
			this.end = end;
			this.show = show;
			this.title = title;
			this.subtitle = subtitle;
			live = station.live;
			this.episode = episode;
			// Playable only when the playable item's URN names this same episode.
			this.playable = !episode.isEmpty() && playable != null &&
				("urn:bbc:radio:episode:" + episode).equals(playable.optString("urn"));
			String v = this.playable ? RadioJson.text(playable, "id") : "";
			// A version that is not PID-shaped becomes empty, which makes BbcProgrammeClient fall
			// back to the original broadcast when loading tracks.
			version = PID.matcher(v).matches() ? v : "";
			JSONObject window = this.playable ? playable.optJSONObject("availability") : null;
			// A missing bound leaves that side of the window open in canReplay.
			availableFrom = RadioJson.moment(window, "from");
			availableUntil = RadioJson.moment(window, "to");
		}

		/**
		 * Half-open, so a broadcast ending at 10:00 is no longer on air at 10:00.
		 */
		boolean onAir(Instant at) { return !at.isBefore(start) && at.isBefore(end); }
		String time() { return CLOCK.format(start) + " \u2013 " + CLOCK.format(end); }
		private boolean canReplay(Instant now) {
			return playable && (availableFrom == null || !now.isBefore(availableFrom)) &&
				(availableUntil == null || now.isBefore(availableUntil));
		}
		/**
		 * Live wins over replay; otherwise episode rows offer details and show-only rows the show
		 * page.
		 */
		String action(Instant now) {
			if (onAir(now)) return "Live";
			if (canReplay(now)) return "Episode";
			return episode.isEmpty() ? "Show" : "Details";
		}
		String page(Instant now) {
			if (onAir(now)) return live;
			return episode.isEmpty() ? show.page : BBC + (canReplay(now) ?
				"sounds/play/" + episode : "programmes/" + episode);
		}

		/** The episode to replay for this broadcast. */
		RadioProgramme.Episode replay() {
			// The subtitle is preferred as the episode detail, with the title as fallback.
			String detail = subtitle.isEmpty() ? title : subtitle;
			return new RadioProgramme.Episode(episode, version, show.name, detail,
				RadioProgramme.date(start), "");
		}

		boolean matches(String query) {
			return StationSearch.matchesText(show.name + " " + title + " " + subtitle, query);
		}

		int relevance(String query) {
			// 0 when there is no query or it equals the show name after StationSearch.fold; 1 when
			// the name matches; 2 when only the title or subtitle matched.
			if (query.isEmpty() || StationSearch.fold(show.name).equals(StationSearch.fold(query))) return 0;
			return StationSearch.matchesText(show.name, query) ? 1 : 2;
		}
	}
}
