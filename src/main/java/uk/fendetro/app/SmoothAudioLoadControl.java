/*
 * Extends the stock load control with fixed allocation and buffering settings and overrides only
 * the decision to start or resume playback. That decision goes to a PlaybackBufferPolicy, which is
 * reset whenever playback moves to a different period. The policy is given buffered time, speed,
 * rebuffering state, the current clock and the time left in the period.
 */
package uk.fendetro.app;

import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import java.util.Objects;

final class SmoothAudioLoadControl extends DefaultLoadControl {
    private final PlaybackBufferPolicy policy = new PlaybackBufferPolicy();
    /**
     * Scratch object that getPeriod fills on each call, so no new Period is allocated.
     */
    private final Timeline.Period period = new Timeline.Period();
    private Object periodUid;

    SmoothAudioLoadControl() {
        super(
                new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                PlaybackBufferPolicy.MIN_BUFFER_MS,
                PlaybackBufferPolicy.MIN_BUFFER_MS,
                PlaybackBufferPolicy.MAX_BUFFER_MS,
                PlaybackBufferPolicy.MAX_BUFFER_MS,
                PlaybackBufferPolicy.START_MS,
                PlaybackBufferPolicy.START_MS,
                15000,
                15000,
                33554432,
                true,
                true,
                30000,
                false);
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
        // A new period uid resets the policy, so each period starts from a fresh policy.
        if (!Objects.equals(periodUid, parameters.mediaPeriodId.periodUid)) {
            periodUid = parameters.mediaPeriodId.periodUid;
            policy.reset();
        }
        // Remaining time is converted from microseconds and clamped at zero, so a 180 s period at
        // a 170 s position gives 10000 ms.
        int index = parameters.timeline.getIndexOfPeriod(parameters.mediaPeriodId.periodUid);
        // -1 when the remaining time of the period is unknown
        long remainingMs = index == C.INDEX_UNSET
                ? -1L
                : parameters.timeline.getPeriod(index, period).durationUs == C.TIME_UNSET
                ? -1L
                : Math.max(0L, (period.durationUs - parameters.playbackPositionUs) / 1000L);
        // Buffered duration goes from microseconds to milliseconds, and the clock is elapsed
        // realtime, which keeps counting while the device sleeps.
        return policy.shouldResume(
                parameters.bufferedDurationUs / 1000L,
                parameters.playbackSpeed,
                parameters.rebuffering,
                parameters.lastRebufferRealtimeMs == C.TIME_UNSET
                        ? parameters.playbackPositionUs
                        : parameters.lastRebufferRealtimeMs,
                SystemClock.elapsedRealtime(),
                remainingMs);
    }
}
