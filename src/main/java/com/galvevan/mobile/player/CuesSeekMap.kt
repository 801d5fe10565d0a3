package com.galvevan.mobile.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint

/**
 * Minimal cue-driven [SeekMap]. For a requested time it returns the last
 * cue at or before it and, when that cue lies before the time, the next
 * cue as well. Offsets are absolute file positions.
 */
@UnstableApi
internal class CuesSeekMap(
    private val timesUs: LongArray,
    private val offsets: LongArray,
    private val durationUs: Long,
) : SeekMap {
    val pointCount: Int get() = timesUs.size
    override fun isSeekable(): Boolean = true
    override fun getDurationUs(): Long = durationUs

    /**
     * Assumes timesUs is ascending and non-empty; the resolver only builds this with at least 2
     * cues.
     */
    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
        // Binary search for the last cue <= timeUs.
        var lo = 0
        var hi = timesUs.size - 1
        // Starting at 0 means a time before the first cue still returns the first cue.
        var idx = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (timesUs[mid] <= timeUs) {
                idx = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        val first = SeekPoint(timesUs[idx], offsets[idx])
        // With cues at 0 and 5_000_000, a request for 2_000_000 returns both, while exactly
        // 5_000_000 returns one point.
        return if (idx < timesUs.size - 1 && timesUs[idx] < timeUs) {
            SeekMap.SeekPoints(first, SeekPoint(timesUs[idx + 1], offsets[idx + 1]))
        } else {
            SeekMap.SeekPoints(first)
        }
    }
}
