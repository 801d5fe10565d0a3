/*
 * Runs MkvCuesResolver over the bundled test MKV held in memory, and over copies with a few bytes
 * patched. It checks when a seek map is built from the Cues and when null comes back. resolve
 * wraps the bytes in a ByteArrayDataSource behind a fixed Uri and passes C.TIME_UNSET, so no
 * duration is known in advance. Each patch keeps the same length, so every other element stays at
 * its byte offset.
 */
package com.galvevan.mobile.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/**
 * MkvCuesResolver's rules over the test MKV (30 s of audio, a cluster and a cue every 3 s, Cues
 * listed only in a second SeekHead that the stock extractor doesn't follow): the file the stub
 * serves for every title.
 */
@RunWith(AndroidJUnit4::class)
class MkvCuesResolverTest {
    /**
     * The file is read once per test instance. The !! fails the test at once if the resource is
     * missing.
     */
    private val sample = javaClass.getResourceAsStream("/com/galvevan/stub/media/sample.mkv")!!.readBytes()

    private fun resolve(bytes: ByteArray) =
        MkvCuesResolver(DataSource.Factory { ByteArrayDataSource(bytes) }, Uri.parse("mem://sample.mkv"))
            .resolve(knownDurationUs = C.TIME_UNSET)

    /** A copy with the first [from] byte sequence replaced by [to] (same length). */
    private fun ByteArray.patchedFirst(from: ByteArray, to: ByteArray): ByteArray {
        // Tries every start offset from 0 to size - from.size and takes the first where all bytes
        // match. first throws when the pattern is absent, which fails the test instead of
        // returning an unpatched copy.
        val at = (0..size - from.size).first { i -> from.indices.all { this[i + it] == from[it] } }
        // Works on a copy, so sample is never changed and each test starts from the same bytes.
        return copyOf().also { to.copyInto(it, at) }
    }

    private fun patched(from: ByteArray, to: ByteArray) = sample.patchedFirst(from, to)

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun cuesFoundThroughTheSeekHeadPointAtTheirClusters() {
        val map = resolve(sample)!!
        // Ten points, one cue every 3 s over the 30 s file.
        assertEquals(10, map.pointCount)
        // 4.5 s lies between the cues at 3 s and 6 s: both come back, each at a Cluster's first byte.
        val points = map.getSeekPoints(4_500_000)
        assertEquals(listOf(3_000_000L, 6_000_000L), listOf(points.first.timeUs, points.second.timeUs))
        for (p in listOf(points.first, points.second)) {
            assertArrayEquals(bytes(0x1F, 0x43, 0xB6, 0x75), sample.copyOfRange(p.position.toInt(), p.position.toInt() + 4))
        }
        // At an exact cue time, both neighbours are the same point.
        assertEquals(map.getSeekPoints(6_000_000).first, map.getSeekPoints(6_000_000).second)
    }

    @Test
    fun missingCuesOrNoMatroskaGiveNoSeekMap() {
        // The SeekHead entry for the Cues names another element (Tags): the Cues can't be found.
        assertNull(resolve(patched(bytes(0x53, 0xAB, 0x84, 0x1C, 0x53, 0xBB, 0x6B), bytes(0x53, 0xAB, 0x84, 0x12, 0x54, 0xC3, 0x67))))
        // Cue points left with one CueClusterPosition (the others renamed): fewer than two usable.
        var oneCue = sample
        // Each pass changes the first match still left, so nine passes rename nine of the ten
        // entries and leave one.
        repeat(9) { oneCue = oneCue.patchedFirst(bytes(0xF7, 0x81, 0x01, 0xF1, 0x84), bytes(0xF7, 0x81, 0x01, 0xF0, 0x84)) }
        assertNull(resolve(oneCue))
        // 2048 bytes that are all 7 have no Matroska structure, and the result is null rather than
        // an exception.
        assertNull(resolve(ByteArray(2048) { 7 }))
    }

    @Test
    fun timecodeScaleScalesCueTimesAndABadOneFallsBackToTheDefault() {
        // TimecodeScale 500 000 ns: raw cue time 3000 is 1.5 s.
        val half = resolve(patched(bytes(0x2A, 0xD7, 0xB1, 0x83, 0x0F, 0x42, 0x40), bytes(0x2A, 0xD7, 0xB1, 0x83, 0x07, 0xA1, 0x20)))!!
        // The point at or before 1.6 s is now the first cue: 3000 ticks of 0.5 ms are 1.5 s.
        assertEquals(1_500_000L, half.getSeekPoints(1_600_000).first.timeUs)
        // A zero-length TimecodeScale can't be read: 1 ms ticks, as if it were missing.
        val bad = resolve(patched(bytes(0x2A, 0xD7, 0xB1, 0x83), bytes(0x2A, 0xD7, 0xB1, 0x80)))!!
        // With 1 ms ticks, the first cue is back at 3 s, the point at or before 3.5 s.
        assertEquals(3_000_000L, bad.getSeekPoints(3_500_000).first.timeUs)
    }
}
