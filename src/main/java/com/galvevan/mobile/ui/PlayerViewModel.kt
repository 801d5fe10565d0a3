package com.galvevan.mobile.ui

import com.galvevan.mobile.data.PlaybackResponse
import kotlin.collections.getOrNull

/**
 * Si el audio en reproducción no está en español y existe una pista de
 * subtítulos en español (lang 'spa'/'es'), devuelve "spa" para activarla
 * por defecto.
 *
 * Retorna null si el audio ya es español o si no hay subs en español.
 */
private fun pickAutoSubtitleLanguage(response: PlaybackResponse): String? {
    // getOrNull turns an out-of-range audioStreamIndex into null, which counts as non-Spanish
    // audio.
    val audio = response.audioTracks.getOrNull(response.audioStreamIndex)
    val audioIsSpanish = (audio?.language?.lowercase() ?: "").let {
        it.startsWith("spa") || it.startsWith("es")
    }
    if (audioIsSpanish) return null
    // Prefix match also accepts codes like 'es-419', yet any match still returns "spa".
    return response.subtitleTracks.firstOrNull {
        val lang = it.language?.lowercase() ?: ""
        lang.startsWith("spa") || lang.startsWith("es")
    }?.let { "spa" }
}
