/*
 * Wraps an MKV extractor so that a file it reports as unseekable can still be seeked by way of its
 * Cues. Parsing, reading, seeking and release all go straight to the delegate. The only change is
 * that init hands the delegate an output wrapper, and that wrapper's seekMap call swaps an
 * Unseekable map for one built by MkvCuesResolver. The resolver reads the file itself through
 * dataSourceFactory and uri, synchronously inside that seekMap call.
 */
package com.galvevan.mobile.player

import android.net.Uri
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/** Delegate wrapper that intercepts [seekMap] and patches the MKV SeekMap. */
@UnstableApi
internal class CuesRepairingExtractor(
    private val delegate: Extractor,
    private val dataSourceFactory: DataSource.Factory,
    private val uri: Uri,
) : Extractor {

    override fun sniff(input: ExtractorInput): Boolean = delegate.sniff(input)

    override fun init(output: ExtractorOutput) {
        // Wrapping the output here is the one hook; without it the delegate's seek map reaches the
        // player untouched.
        delegate.init(InterceptOutput(output))
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int =
        delegate.read(input, seekPosition)

    override fun seek(position: Long, timeUs: Long) {
        delegate.seek(position, timeUs)
    }

    override fun release() {
        delegate.release()
    }

    /**
     * Pass-through [ExtractorOutput] that replaces an [SeekMap.Unseekable]
     * with the cue-derived [CuesSeekMap] when one can be built.
     */
    private inner class InterceptOutput(private val real: ExtractorOutput) : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput = real.track(id, type)

        override fun endTracks() = real.endTracks()

        override fun seekMap(seekMap: SeekMap) {
            if (seekMap is SeekMap.Unseekable) {
                // Exceptions from the resolver are logged and treated as no result. In that case,
                // and for any map that is not Unseekable, the delegate's map is passed on as
                // given.
                val repaired = runCatching {
                    MkvCuesResolver(dataSourceFactory, uri).resolve(
                        knownDurationUs = seekMap.durationUs,
                    )
                }.onFailure {
                    Log.w(TAG, "cues repair threw", it)
                }.getOrNull()
                if (repaired != null) {
                    Log.i(
                        TAG,
                        "MKV cues REPAIRED → seekable (${repaired.pointCount} cue points, uri=$uri)",
                    )
                    real.seekMap(repaired)
                    return
                }
                Log.i(
                    TAG,
                    "MKV cues repair: no SeekMap built — leaving Unseekable (uri=$uri)",
                )
            }
            real.seekMap(seekMap)
        }
    }
}
