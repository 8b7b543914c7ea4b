/*
 * Decides how much audio must be buffered before playback resumes after a stall, raising the
 * requirement when stalls come close together. It also sizes the queue prefetch and decides
 * whether playback needs priority. requiredMs and reset share the stall state under the object's
 * lock, while the static helpers keep no state.
 */
package uk.fendetro.app;

final class PlaybackBufferPolicy {
    static final int MIN_BUFFER_MS = 120_000;
    static final int MAX_BUFFER_MS = 600_000;
    static final int START_MS = 2_500;

    private long lastEvent = Long.MIN_VALUE;
    private long lastStallAt = Long.MIN_VALUE;
    private int stalls;

    synchronized void reset() {
        lastEvent = Long.MIN_VALUE;
        lastStallAt = Long.MIN_VALUE;
        stalls = 0;
    }

    /** Remembers rebuffer episodes, not repeated player-state callbacks. */
    synchronized long requiredMs(boolean stalled, long stallEvents, long nowMs) {
        if (!stalled) {
            reset();
            return START_MS;
        }
        // Only a changed stallEvents value counts as a new stall. A first stall, a clock that ran
        // backwards or a gap over 120000 ms restarts the count. Stalls at 0 s, 50 s and 100 s
        // require 15, 30 and 60 s, and one at 300 s drops back to 15 s.
        if (stallEvents != lastEvent) {
            if (lastStallAt == Long.MIN_VALUE || nowMs < lastStallAt
                    || nowMs - lastStallAt > MIN_BUFFER_MS) {
                stalls = 0;
            }
            stalls = Math.min(3, stalls + 1);
            lastEvent = stallEvents;
            lastStallAt = nowMs;
        }
        return stalls >= 3 ? 60_000 : stalls == 2 ? 30_000 : 15_000;
    }

    boolean shouldResume(long bufferedMs, float speed, boolean stalled,
                         long stallEvents, long nowMs, long remainingMs) {
        // Speed is floored at 0.1, so 30000 ms buffered at 2x covers 15000 ms. A negative
        // remainingMs leaves the requirement uncapped.
        double budget = bufferedMs / Math.max(0.1, speed);
        long required = requiredMs(stalled, stallEvents, nowMs);
        // Near the end, only the remaining playback time needs to be buffered.
        if (remainingMs >= 0) {
            required = Math.min(required,
                    (long) Math.ceil(remainingMs / Math.max(0.1, speed)));
        }
        return budget >= required;
    }

    /** Forward cache sized to at most 20 minutes of audio at the stream's bitrate. */
    static long queuePrefetchBytes(long durationSeconds, String bitrate) {
        long kbps = 128;
        try {
            long parsed = Long.parseLong(bitrate.substring(bitrate.lastIndexOf(':') + 1));
            if (parsed >= 16 && parsed <= 1_024) kbps = parsed;
        } catch (RuntimeException ignored) {}
        long seconds = durationSeconds > 0 ? Math.min(1__200, durationSeconds) : 1__200;
        // kbps × 125 is bytes per second. 1200 s at 128 kbps is 19,200,000 bytes, while 320 kbps
        // is capped at 24 MiB.
        return Math.min(24L * 1024 * 1024, seconds * kbps * 125);
    }

    /**
     * Keep media work ahead of other work only while it is useful. A fully or nearly
     * fully buffered track does not need priority.
     */
    static boolean playbackNeedsPriority(boolean hasController, boolean buffering,
                                         long bufferedMs, long durationMs) {
        if (hasController) return true;
        if (!buffering) return false;
        // A track buffered to within one second of its duration needs no priority; a negative
        // duration skips this check.
        if (durationMs >= 0 && bufferedMs >= durationMs - 1_000) return false;
        return bufferedMs < 60_000;
    }
}
