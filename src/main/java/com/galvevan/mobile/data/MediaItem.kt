/*
 * Holds one movie or episode record read from JSON, with snake_case keys mapped to properties
 * through @SerializedName, and derives display values from it through computed properties. Every
 * derived value is recomputed on each read from the constructor fields, so there is no shared
 * state and no call order to keep. Series-level fields take precedence for title, art and genres,
 * while the year prefers the item's own release date.
 */
package com.galvevan.mobile.data

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

data class MediaItem(
    val id: Long = 0,
    val type: String? = null,
    val title: String = "",
    @SerializedName("tmdb_title")
    val tmdbTitle: String? = null,
    @SerializedName("series_name")
    val seriesName: String? = null,
    @SerializedName("poster_path")
    val posterPath: String? = null,
    @SerializedName("series_poster_path")
    val seriesPosterPath: String? = null,
    @SerializedName("backdrop_path")
    val backdropPath: String? = null,
    @SerializedName("still_path")
    val stillPath: String? = null,
    @SerializedName("media_type")
    val mediaType: String? = null,
    @SerializedName("tmdb_id")
    val tmdbId: Long? = null,
    @SerializedName("series_tmdb_id")
    val seriesTmdbId: Long? = null,
    @SerializedName("season_number")
    val seasonNumber: Int? = null,
    @SerializedName("episode_number")
    val episodeNumber: Int? = null,
    @SerializedName("vote_average")
    val voteAverage: Double? = null,
    @SerializedName("release_date")
    val releaseDate: String? = null,
    @SerializedName("series_first_air_date")
    val seriesFirstAirDate: String? = null,
    val overview: String? = null,
    @SerializedName("series_overview")
    val seriesOverview: String? = null,
    /** Path del logo. */
    @SerializedName("logo_path")
    val logoPath: String? = null,
    /** Key del trailer. */
    @SerializedName("trailer_key")
    val trailerKey: String? = null,
    /** Resolución vertical (2160, 1080, 720). */
    val height: Int? = null,
    @SerializedName("hdr_format")
    val hdrFormat: String? = null,
    @SerializedName("audio_channels")
    val audioChannels: Int? = null,
    @SerializedName("audio_codec")
    val audioCodec: String? = null,
    val genres: String? = null,
    @SerializedName("series_genres")
    val seriesGenres: String? = null,
    val duration: Double? = null,
    val position: Double? = null,
    @SerializedName("recommend_reason")
    val recommendReason: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("is_anime")
    val isAnime: Boolean? = null,
    /** Título en idioma original. */
    @SerializedName("original_title")
    val originalTitle: String? = null,
) {
    // Blank seriesName or tmdbTitle values fall through like nulls, and title is non-null, so the
    // result is never null; for example seriesName "" and tmdbTitle "Dune" give "Dune".
    val displayTitle: String
        get() = seriesName?.takeIf { it.isNotBlank() }
            ?: tmdbTitle?.takeIf { it.isNotBlank() }
            ?: title
    // Only null falls through here, so an empty seriesPosterPath still wins over posterPath.
    val artPath: String?
        get() = seriesPosterPath ?: posterPath

    // Series status depends only on seriesTmdbId being present, not on type or mediaType.
    val isSeries: Boolean
        get() = seriesTmdbId != null

    // If releaseDate is non-null but shorter than 4 characters, seriesFirstAirDate is not tried
    // and the result is null; "2021-05-03" gives "2021".
    val year: String?
        get() = (releaseDate ?: seriesFirstAirDate)?.takeIf { it.length >= 4 }?.take(4)

    /** 0..1, o null si no hay progreso o duración válida. */
    val progressFraction: Double?
        get() {
            // For example position 1800 and duration 3600 give 0.5; a position past the duration
            // clamps to 1.0.
            val pos = position ?: return null
            val dur = duration ?: return null
            // A zero or negative duration yields null rather than dividing by it.
            if (dur <= 0) return null
            return (pos / dur).coerceIn(0.0, 1.0)
        }

    /** Lista de géneros parseada. */
    val genreLabels: List<String>
        get() = parseGenreString(seriesGenres ?: genres)

    /** Item creado en los últimos 14 días. */
    val isRecentlyAdded: Boolean
        get() {
            val ts = createdAt ?: return false
            return try {
                // Any time part and zone suffix are dropped, and the date is parsed as midnight in
                // the device's default time zone.
                val clean = ts.take(10) // YYYY-MM-DD
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // An unparseable prefix makes parse throw, and the catch turns that into false.
                val created = fmt.parse(clean) ?: return false
                val diff = System.currentTimeMillis() - created.time
                // The window is 1,209,600,000 ms; a creation date in the future gives a negative
                // diff and so counts as recent.
                diff <= 14L * 24 * 3600 * 1000 // 14 días
            } catch (_: Throwable) { false }
        }

    /** Heurística de calidad:
     *  - 4K: height >= 2000
     *  - Dolby Vision: hdr_format igual a "DolbyVision" (sin distinguir mayúsculas)
     *  - HDR: hdr_format no vacío y no Dolby Vision
     */
    val is4K: Boolean get() = (height ?: 0) >= 2000
    // Only the exact text DolbyVision in any letter case matches; a value with a space between the
    // words does not.
    val isDolbyVision: Boolean
        get() = hdrFormat?.equals("DolbyVision", ignoreCase = true) == true
    // Excluding Dolby Vision makes this flag and isDolbyVision mutually exclusive.
    val isHdr: Boolean
        get() = hdrFormat?.isNotBlank() == true && !isDolbyVision

    /** Label legible de la razón de recomendación. */
    val recommendReasonLabel: String?
        get() = when (recommendReason) {
            "genre" -> "Mismo género"
            "similar" -> "Te puede gustar"
            "director" -> "Mismo director"
            "creator" -> "Mismo creador"
            "saga" -> "Misma saga"
            "cast" -> "Comparte cast"
            "writer" -> "Mismo guionista"
            else -> null
        }
}
