/*
 * Builds a CuesSeekMap for an MKV file from short, independent range reads of the source. It first
 * reads the EBML header and the Segment start, then the SeekHead chain, then the Info and Cues
 * elements that chain points to. resolve runs these steps in order, because SeekHead positions are
 * relative to the Segment data start and cue times need the TimecodeScale from Info. Each element
 * header is fetched with a 12-byte read, enough for a 4-byte ID plus an 8-byte size, and its body
 * with a second read. A missing element, a bad vint or a failed read ends in null, except that a
 * missing or unreadable scale falls back to the default.
 */
package com.galvevan.mobile.player

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/**
 * Resolves a [CuesSeekMap] for an MKV by following the SeekHead entries
 * to the Cues element. Element bodies are read in one go and capped at
 * MAX_ELEMENT_BYTES.
 */
@UnstableApi
internal class MkvCuesResolver(
    private val dataSourceFactory: DataSource.Factory,
    private val uri: Uri,
) {

    /**
     * Returns null unless the Cues element can be located and yields at least two usable cue
     * points; knownDurationUs is passed through unchanged as the map's duration.
     */
    fun resolve(knownDurationUs: Long): CuesSeekMap? {
        // Step 1: read the EBML header to know where the Segment starts.
        val ebmlBuf = readRange(0L, 1024) ?: return null
        val ebmlParser = Buf(ebmlBuf, 0)
        if (ebmlParser.readId() != ID_EBML_HEADER) return null
        val ebmlSize = ebmlParser.readSize()
        if (ebmlSize < 0) return null
        // Skips the EBML header body; the Segment ID must follow within the same 1024-byte window,
        // or parsing stops with null.
        ebmlParser.pos += ebmlSize.toInt()
        if (ebmlParser.pos >= ebmlBuf.size) return null
        if (ebmlParser.readId() != ID_SEGMENT) return null
        ebmlParser.readSize() // segment size is not needed
        // This is the first byte of Segment data; SeekPosition and CueClusterPosition are added to
        // it, e.g. Segment data starting at byte 52 plus a SeekPosition of 4096 gives absolute
        // 4148.
        val segmentOffset = ebmlParser.pos.toLong()

        // Step 2: walk SeekHead entries. Collect first occurrence per ID;
        // nested SeekHead entries are followed recursively up to a fixed depth.
        val seekTargets = HashMap<Long, Long>()
        parseSeekHead(segmentOffset, segmentOffset, seekTargets, depth = 0)
        if (seekTargets.isEmpty()) return null

        // Without a Cues entry in the SeekHead there is nothing to build; Info is optional and
        // only supplies the timecode scale.
        val cuesAbsPos = seekTargets[ID_CUES] ?: return null
        val infoAbsPos = seekTargets[ID_INFO]
        val timecodeScale = infoAbsPos?.let { parseTimecodeScale(it) } ?: DEFAULT_TIMECODE_SCALE
        return parseCues(cuesAbsPos, segmentOffset, timecodeScale, knownDurationUs)
    }

    private fun parseSeekHead(
        absPos: Long,
        segStart: Long,
        out: HashMap<Long, Long>,
        depth: Int,
    ) {
        // Depths 0 through 4 are followed, so at most five SeekHead levels are read, which also
        // ends chains of SeekHeads pointing at each other.
        if (depth > 4) return
        val header = readRange(absPos, 12) ?: return
        val hp = Buf(header, 0)
        if (hp.readId() != ID_SEEK_HEAD) return
        val size = hp.readSize()
        if (size < 0 || size > MAX_ELEMENT_BYTES) return
        val body = readRange(absPos + hp.pos, size.toInt()) ?: return
        val bp = Buf(body, 0)
        val nestedSeekHeads = ArrayList<Long>()
        // Stops when fewer than two bytes remain, the least a child ID plus size can take.
        while (bp.remaining > 1) {
            val childId = bp.readId(); if (childId < 0) break
            val childSize = bp.readSize(); if (childSize < 0) break
            val childStart = bp.pos
            if (childId == ID_SEEK) {
                val cp = Buf(body, childStart)
                val cEnd = childStart + childSize.toInt()
                var targetId = -1L
                var targetPos = -1L
                while (cp.pos < cEnd && cp.pos < body.size) {
                    val f = cp.readId(); if (f < 0) break
                    val fs = cp.readSize(); if (fs < 0) break
                    val fStart = cp.pos
                    when (f) {
                        // SeekID holds the target ID as raw bytes, so reading it as a big-endian
                        // integer compares directly with the ID_ constants, which keep their
                        // marker bits.
                        ID_SEEK_ID -> targetId = Buf(body, fStart).readUInt(fs.toInt())
                        ID_SEEK_POSITION -> targetPos = Buf(body, fStart).readUInt(fs.toInt())
                    }
                    // Each field is skipped by its declared size from its own start, so unknown
                    // fields inside a Seek are passed over.
                    cp.pos = fStart + fs.toInt()
                }
                // A Seek missing either field is ignored; targetId > 0 also rejects a readUInt
                // failure of -1.
                if (targetId > 0 && targetPos >= 0) {
                    val abs = segStart + targetPos
                    // Nested SeekHeads are deferred until this body is done, and putIfAbsent keeps
                    // the first position seen per ID, so entries from an outer SeekHead win over
                    // nested ones.
                    if (targetId == ID_SEEK_HEAD) nestedSeekHeads.add(abs)
                    else out.putIfAbsent(targetId, abs)
                }
            }
            // Resumes at the end of each child by its declared size, whatever was parsed inside
            // it.
            bp.pos = childStart + childSize.toInt()
        }
        for (nestedPos in nestedSeekHeads) parseSeekHead(nestedPos, segStart, out, depth + 1)
    }

    /**
     * Returns the TimecodeScale from Info, or DEFAULT_TIMECODE_SCALE when Info is absent or any
     * read or parse step fails.
     */
    private fun parseTimecodeScale(infoAbsPos: Long): Long {
        val header = readRange(infoAbsPos, 12) ?: return DEFAULT_TIMECODE_SCALE
        val hp = Buf(header, 0)
        if (hp.readId() != ID_INFO) return DEFAULT_TIMECODE_SCALE
        val size = hp.readSize(); if (size < 0 || size > MAX_ELEMENT_BYTES) return DEFAULT_TIMECODE_SCALE
        val body = readRange(infoAbsPos + hp.pos, size.toInt()) ?: return DEFAULT_TIMECODE_SCALE
        val bp = Buf(body, 0)
        while (bp.remaining > 1) {
            val id = bp.readId(); if (id < 0) return DEFAULT_TIMECODE_SCALE
            val len = bp.readSize(); if (len < 0) return DEFAULT_TIMECODE_SCALE
            val start = bp.pos
            // An unreadable (-1) or zero scale falls back to the default like a missing one.
            if (id == ID_TIMECODE_SCALE) return Buf(body, start).readUInt(len.toInt()).takeIf { it > 0 } ?: DEFAULT_TIMECODE_SCALE
            bp.pos = start + len.toInt()
        }
        return DEFAULT_TIMECODE_SCALE
    }

    /**
     * Collects one time/offset pair per CuePoint in file order; top-level entries that are not
     * CuePoints are skipped by size.
     */
    private fun parseCues(
        cuesAbsPos: Long,
        segStart: Long,
        timecodeScale: Long,
        knownDurationUs: Long,
    ): CuesSeekMap? {
        val header = readRange(cuesAbsPos, 12) ?: return null
        val hp = Buf(header, 0)
        if (hp.readId() != ID_CUES) return null
        val size = hp.readSize(); if (size < 0 || size > MAX_ELEMENT_BYTES) return null
        val body = readRange(cuesAbsPos + hp.pos, size.toInt()) ?: return null
        val bp = Buf(body, 0)
        val times = ArrayList<Long>()
        val offsets = ArrayList<Long>()
        while (bp.remaining > 1) {
            val cueId = bp.readId(); if (cueId < 0) break
            val cueSize = bp.readSize(); if (cueSize < 0) break
            val cueStart = bp.pos
            if (cueId != ID_CUE_POINT) {
                bp.pos = cueStart + cueSize.toInt()
                continue
            }
            val cp = Buf(body, cueStart)
            val cueEnd = cueStart + cueSize.toInt()
            var cueRawTime = -1L
            var clusterRel = -1L
            while (cp.pos < cueEnd && cp.pos < body.size) {
                val f = cp.readId(); if (f < 0) break
                val fs = cp.readSize(); if (fs < 0) break
                val fStart = cp.pos
                when (f) {
                    ID_CUE_TIME -> cueRawTime = Buf(body, fStart).readUInt(fs.toInt())
                    ID_CUE_TRACK_POSITIONS -> {
                        val tp = Buf(body, fStart)
                        val tpEnd = fStart + fs.toInt()
                        while (tp.pos < tpEnd) {
                            if (tp.pos >= body.size) break
                            val tf = tp.readId(); if (tf < 0) break
                            val tfs = tp.readSize(); if (tfs < 0) break
                            val tfStart = tp.pos
                            // Only the first CueClusterPosition in a CuePoint is kept, even when
                            // it has several CueTrackPositions.
                            if (tf == ID_CUE_CLUSTER_POSITION && clusterRel < 0) {
                                clusterRel = Buf(body, tfStart).readUInt(tfs.toInt())
                            }
                            tp.pos = tfStart + tfs.toInt()
                        }
                    }
                }
                cp.pos = fStart + fs.toInt()
            }
            // A CuePoint counts only with both a time and a cluster position. Times convert from
            // scaled ticks to microseconds: with the default scale, raw 5000 gives 5000 *
            // 1,000,000 / 1000 = 5,000,000 µs.
            if (cueRawTime >= 0 && clusterRel >= 0) {
                times += cueRawTime * timecodeScale / 1_000L
                offsets += segStart + clusterRel
            }
            bp.pos = cueStart + cueSize.toInt()
        }
        // Fewer than two points return null, so the caller keeps its original SeekMap.
        if (times.size < 2) return null
        return CuesSeekMap(times.toLongArray(), offsets.toLongArray(), knownDurationUs)
    }

    /** Open a single read of [length] bytes at [position]. */
    private fun readRange(position: Long, length: Int): ByteArray? {
        if (length <= 0) return null
        // Each call opens a fresh DataSource and closes it in finally, so these reads share no
        // state with the extractor's own input.
        val ds = dataSourceFactory.createDataSource()
        try {
            val dataSpec = DataSpec.Builder()
                .setUri(uri)
                .setPosition(position)
                .setLength(length.toLong())
                .build()
            ds.open(dataSpec)
            val buf = ByteArray(length)
            var total = 0
            // Loops because read may return fewer bytes than asked; end of input stops early.
            while (total < length) {
                val n = ds.read(buf, total, length - total)
                if (n == C.RESULT_END_OF_INPUT) break
                total += n
            }
            // A short read returns only the bytes received, so parsers bound themselves by the
            // array size; zero bytes count as failure.
            return if (total == 0) null else if (total == length) buf else buf.copyOf(total)
        } catch (t: Throwable) {
            // Any failure, including an open error, is logged and reported as null rather than
            // thrown.
            Log.w(TAG, "readRange @$position+$length failed", t)
            return null
        } finally {
            runCatching { ds.close() }
        }
    }
}
