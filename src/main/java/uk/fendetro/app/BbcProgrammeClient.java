/*
 * Fetches a BBC series' playable episodes one page at a time and builds an episode's tracklist
 * from the BBC segments API. tracks first tries the episode's own version; when it has no version
 * or no segments, original reads the programme's JSON to find the original broadcast and loads
 * that version's segments instead. Every request goes through one RadioJson, so cancel stops
 * whichever is pending. A null result is treated as failure and handed straight to the callback.
 */
package uk.fendetro.app;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import okhttp3.HttpUrl;

/** Pages BBC series episodes and loads their tracklists, falling back to the original broadcast. */
final class BbcProgrammeClient implements RadioProgramme.Client {
	/**
	 * Shared by every request so that cancel reaches the one in flight.
	 */
	private final RadioJson client;

	BbcProgrammeClient() { this(new RadioJson()); }
	BbcProgrammeClient(RadioJson client) { this.client = client; }

	@Override public void cancel() { client.cancel(); }

	/**
	 * Base for RMS v2 endpoints; each caller appends its own path.
	 */
	private static HttpUrl.Builder api() {
		return new HttpUrl.Builder().scheme("https").host("rms.api.bbc.co.uk").addPathSegment("v2");
	}

	@Override public void episodes(String pid, int offset, Consumer<RadioProgramme.Episodes> done) {
		// The upper bound keeps offset plus the 30-row page within int range, so Integer.MAX_VALUE
		// - 30 is the largest accepted offset.
		if (!BbcSchedule.PID.matcher(pid).matches() || offset < 0 || offset > Integer.MAX_VALUE - 30)
			throw new IllegalArgumentException("Invalid BBC series page.");
		HttpUrl uri = api().addPathSegments("programmes/playable")
			.addQueryParameter("container", pid).addQueryParameter("sort", "sequential")
			.addQueryParameter("type", "episode").addQueryParameter("experience", "domestic")
			.addQueryParameter("limit", String.valueOf(pageSize()))
			.addQueryParameter("offset", String.valueOf(offset)).build();
		client.get(uri, j -> BbcProgramme.episodes(j, pid, offset),
			new RadioProgramme.Episodes(Collections.emptyList(), -1), done);
	}

	@Override public void tracks(RadioProgramme.Episode episode, Consumer<RadioProgramme.Tracklist> done) {
		// An NTS show marks an episode this client cannot resolve.
		if (!episode.ntsShow.isEmpty()) throw new IllegalArgumentException("Expected a BBC episode.");
		if (episode.version.isEmpty()) { original(episode, done); return; }
		// Three outcomes: null is a failure passed on, an empty list falls back to the original
		// broadcast, anything else is the episode's own tracklist.
		segments(episode.version, credits -> {
			if (credits == null) { done.accept(null); return; }
			if (credits.isEmpty()) { original(episode, done); return; }
			done.accept(new RadioProgramme.Tracklist(episode, credits, false));
		});
	}

	private void original(RadioProgramme.Episode episode, Consumer<RadioProgramme.Tracklist> done) {
		HttpUrl uri = HttpUrl.get(episode.programme() + ".json");
		client.get(uri, j -> {
			RadioProgramme.Episode original = BbcProgramme.original(j, episode.pid);
			// With no original found the episode stands in for itself, so the version check below
			// ends with an empty tracklist instead of another request.
			return original == null ? episode : original;
		}, episode, original -> {
			if (original == null) { done.accept(null); return; }
			// Equal versions mean these segments were already tried, or both versions are empty,
			// so an empty tracklist is returned.
			if (original.version.equals(episode.version)) {
				done.accept(new RadioProgramme.Tracklist(episode, Collections.emptyList(), false)); return;
			}
			// The tracklist names the original when the episode had no version of its own; true
			// marks credits taken from the original broadcast.
			segments(original.version, credits -> done.accept(credits == null ? null
				: new RadioProgramme.Tracklist(episode.version.isEmpty() ? original : episode,
					credits, true)));
		});
	}

	private void segments(String version, Consumer<List<RadioProgramme.Credit>> done) {
		HttpUrl uri = api().addPathSegment("versions").addPathSegment(version)
			.addPathSegment("segments").build();
		client.get(uri, BbcProgramme::credits, Collections.emptyList(), done);
	}

	@Override public int pageSize() { return 30; }
}
