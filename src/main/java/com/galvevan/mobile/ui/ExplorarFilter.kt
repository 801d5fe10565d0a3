package com.galvevan.mobile.ui

import com.galvevan.mobile.data.MediaItem

/**
 * Microgéneros para la pestaña Explorar y filtrado client-side sobre los datos.
 * Se aplican a lo ya cargado (no hace más peticiones al backend).
 */
enum class ExplorarFilter(val label: String, val test: (MediaItem) -> Boolean) {
    Todo("Explorar", { true }),
    /**
     * A null isAnime counts as not anime.
     */
    Anime("Anime", { it.isAnime == true }),
    Kids(
        "Kids",
        {
            val g = it.genreLabels
            // Family or kids genres match at any year; animation alone needs a parsed year in
            // 2000..2099, so unknown years drop out.
            g.any { s ->
                s.contains("Familia", ignoreCase = true) ||
                    s.contains("Infantil", ignoreCase = true) ||
                    s.contains("Kids", ignoreCase = true)
            } || (g.any { s -> s.contains("Animación", ignoreCase = true) } && it.yearAsInt() in 2000..2099)
        },
    ),
    /**
     * Items with a missing or unparsable year never count as Retro.
     */
    Retro("Retro", { it.yearAsInt() <= 2005 }),
    ClasicoAnimado(
        "Clásico animado",
        {
            val g = it.genreLabels
            g.any { s -> s.contains("Animación", ignoreCase = true) } && it.yearAsInt() <= 2005
        },
    ),
}

/**
 * A null or non-numeric year becomes Int.MAX_VALUE, so "1998" gives 1998 but a missing year never
 * passes any "<= 2005" check.
 */
internal fun MediaItem.yearAsInt(): Int =
    year?.toIntOrNull() ?: Int.MAX_VALUE
