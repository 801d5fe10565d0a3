/*
 * Supplies the stock extractor set with each MatroskaExtractor wrapped in CuesRepairingExtractor,
 * keeping the other extractors and their order unchanged.
 */
package com.galvevan.mobile.player

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor

/**
 * [ExtractorsFactory] that delegates to the stock defaults, then wraps
 * each [MatroskaExtractor] in a [CuesRepairingExtractor].
 */
class CuesRepairingExtractorsFactory(
    private val dataSourceFactory: DataSource.Factory,
) : ExtractorsFactory {

    private val defaultExtractorsFactory = DefaultExtractorsFactory()

    /**
     * The overload without a uri returns the stock extractors unwrapped, since the wrapper needs a
     * uri to read from.
     */
    override fun createExtractors(): Array<Extractor> = defaultExtractorsFactory.createExtractors()

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> {
        val extractors = defaultExtractorsFactory.createExtractors(uri, responseHeaders)
        // Builds a same-size array so each extractor keeps its position in the list.
        return Array(extractors.size) { i ->
            val e = extractors[i]
            if (e is MatroskaExtractor) {
                CuesRepairingExtractor(e, dataSourceFactory, uri)
            } else e
        }
    }
}
