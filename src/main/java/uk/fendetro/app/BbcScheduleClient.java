/*
 * Loads consecutive days of one station's schedule, one request at a time, with each callback
 * starting the next day until the target count is reached. Non-empty days are cached per date for
 * five minutes, so repeated loads reuse them without network requests. The listener receives the
 * rows gathered so far, how many days produced rows, and whether a request failed; a failure ends
 * the chain early with partial results.
 */
package uk.fendetro.app;

import android.os.SystemClock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;

/** Loads one or seven days of a BBC station's schedule, caching each day for a few minutes. */
final class BbcScheduleClient {
	private static final long TTL = TimeUnit.MINUTES.toMillis(5);

	interface Listener {
		void loaded(List<BbcSchedule.Broadcast> broadcasts, int loadedDays, boolean failed);
	}

	private static final class Day {
		/**
		 * elapsedRealtime is monotonic, so wall-clock changes do not alter expiry.
		 */
		final long fetched = SystemClock.elapsedRealtime();
		final List<BbcSchedule.Broadcast> rows;
		Day(List<BbcSchedule.Broadcast> rows) { this.rows = rows; }
	}

	private final BbcStation station;
	private final RadioJson client;
	private final Map<LocalDate, Day> cache = new HashMap<>();

	private BbcScheduleClient(BbcStation station, RadioJson client) {
		this.station = station;
		this.client = client;
	}

	BbcScheduleClient(BbcStation station) { this(station, new RadioJson()); }
	BbcScheduleClient(BbcStation station, Call.Factory http) { this(station, new RadioJson(http)); }

	void cancel() { client.cancel(); }

	void load(LocalDate today, boolean sevenDays, Listener done) {
		// Cancels any request left from a previous load before the new chain starts.
		cancel();
		next(today, sevenDays ? 7 : 1, 0, new ArrayList<>(), 0, done);
	}

	private void next(LocalDate day, int targetDays, int index, List<BbcSchedule.Broadcast> out,
		int loaded, Listener done) {
		if (index == targetDays) {
			done.loaded(Collections.unmodifiableList(out), loaded, false);
			return;
		}
		Day cached = cache.get(day);
		// A fresh cache hit counts as a loaded day and moves on without a request.
		if (cached != null && SystemClock.elapsedRealtime() - cached.fetched < TTL) {
			out.addAll(cached.rows);
			next(day.plusDays(1), targetDays, index + 1, out, loaded + 1, done);
			return;
		}
		HttpUrl uri = new HttpUrl.Builder().scheme("https").host("rms.api.bbc.co.uk")
			.addPathSegments("v2/broadcasts/schedules").addPathSegment(station.code)
			.addPathSegment(day.toString()).build();
		client.get(uri, j -> BbcSchedule.parse(station, day, j), Collections.<BbcSchedule.Broadcast>emptyList(), rows -> {
			// A failed day reports what was gathered so far with failed set and stops the chain.
			if (rows == null) {
				done.loaded(Collections.unmodifiableList(out), loaded, true);
				return;
			}
			// Empty days are neither cached nor counted, so a seven-day load with one empty day
			// reports six and refetches that day next time.
			if (!rows.isEmpty()) {
				cache.put(day, new Day(rows));
				out.addAll(rows);
			}
			next(day.plusDays(1), targetDays, index + 1, out,
				loaded + (rows.isEmpty() ? 0 : 1), done);
		});
	}
}
