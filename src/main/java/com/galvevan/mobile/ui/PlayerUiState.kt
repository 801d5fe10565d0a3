package com.galvevan.mobile.ui

import com.galvevan.mobile.data.NextEpisodeResponse
import com.galvevan.mobile.data.PlaybackResponse
import com.galvevan.mobile.data.SeasonDto

/**
 * Sealed, so every exhaustive when must cover Loading, Ready and Error.
 */
sealed interface PlayerUiState {
    /**
     * Defaults to null, so Loading() can be built without a backdrop.
     */
    data class Loading(
        val backdropPath: String? = null,
    ) : PlayerUiState

    /**
     * episodeTitle and seasons default to null and an empty list, so non-episode playback may omit
     * them.
     */
    data class Ready(
        val absoluteUrl: String,
        val authToken: String,
        val response: PlaybackResponse,
        val resumeMs: Long,
        val serverHandledSeek: Boolean,
        val sessionStreamId: String?,
        /** Código de idioma del subtítulo que se activa por defecto.
         *  Null si no aplica. */
        val autoSubtitleLanguage: String?,
        val title: String,
        val introRangeMs: LongRange?,
        val creditsRangeMs: LongRange?,
        val nextEpisode: NextEpisodeResponse?,
        val overview: String?,
        val rating: String?,
        val year: String?,
        val episodeSeasonNumber: Int?,
        val episodeEpisodeNumber: Int?,
        /** Título del episodio cuando el item reproducido es un episodio. */
        val episodeTitle: String? = null,
        /** Lista de temporadas de la serie. */
        val seasons: List<SeasonDto> = emptyList(),
    ) : PlayerUiState

    data class Error(val message: String) : PlayerUiState
}
