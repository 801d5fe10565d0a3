package com.galvevan.mobile.data

/**
 * Deduplica una lista de [MediaItem] quedándose con la MEJOR versión por
 * tmdbId.
 *
 * Selección de "mejor":
 *   1. Mayor `height` (resolución).
 *   2. Si empata, mayor `audioChannels`.
 *   3. Si empata, mayor `id`.
 *
 * Los items sin `tmdbId` se conservan tal cual (no se pueden agrupar
 * sin identidad estable). El orden original se preserva — la versión
 * ganadora se emite en la posición de la primera aparición de su tmdbId.
 */
fun List<MediaItem>.dedupByTmdbId(): List<MediaItem> {
    if (isEmpty()) return this
    val keep = LinkedHashMap<Long, MediaItem>()
    val withoutTmdb = mutableListOf<MediaItem>()
    for (item in this) {
        val tmdbId = item.tmdbId
        if (tmdbId == null) {
            withoutTmdb.add(item)
            continue
        }
        val current = keep[tmdbId]
        if (current == null || isBetterVersion(item, current)) {
            keep[tmdbId] = item
        }
    }
    // Reconstruir preservando orden original: emitir el "ganador"
    // cuando aparece la primera vez (la versión ganadora puede no ser
    // la primera en el orden original).
    val emitted = LinkedHashSet<Long>()
    // The second pass puts each winner at the first position its tmdbId appeared. For example,
    // [A(tmdb 7, 720p), B(no tmdb), C(tmdb 7, 1080p)] becomes [C, B].
    return this.mapNotNull { item ->
        val tmdbId = item.tmdbId
        if (tmdbId == null) item
        else if (emitted.contains(tmdbId)) null
        else {
            emitted.add(tmdbId)
            keep[tmdbId]
        }
    }
}

private fun isBetterVersion(a: MediaItem, b: MediaItem): Boolean {
    // A missing height or channel count counts as 0, so any known value beats it.
    val ah = a.height ?: 0
    val bh = b.height ?: 0
    if (ah != bh) return ah > bh
    val ac = a.audioChannels ?: 0
    val bc = b.audioChannels ?: 0
    if (ac != bc) return ac > bc
    // The id breaks full ties, so the winner does not depend on input order. Equal ids keep the
    // one already chosen.
    return a.id > b.id
}

/**
 * Aplica `dedupByTmdbId` a CADA sección (`HomeSection.items`) por separado
 * y descarta las secciones que se quedaron vacías.
 */
fun List<HomeSection>.dedupSectionItems(): List<HomeSection> =
    this.map { it.copy(items = it.items.dedupByTmdbId()) }
        .filter { it.items.isNotEmpty() }

/**
 * Descarta ítems sin poster (`artPath == null`).
 */
fun List<MediaItem>.filterDisplayable(): List<MediaItem> =
    filter { it.artPath != null }

/**
 * Misma regla que [filterDisplayable] pero a nivel de sección. Después
 * del filtro, descarta secciones vacías.
 */
fun List<HomeSection>.filterDisplayableItems(): List<HomeSection> =
    this.map { it.copy(items = it.items.filterDisplayable()) }
        .filter { it.items.isNotEmpty() }

/**
 * Variante para listas de [RecommendationItem]. Misma lógica de dedup por
 * tmdbId + mejor versión; el resto de campos se toma de la primera
 * aparición de cada tmdbId.
 */
fun List<RecommendationItem>.dedupRecommendationsByTmdbId(): List<RecommendationItem> {
    if (isEmpty()) return this
    // Pre-pasada: identificar el "ganador" por tmdbId entre TODOS los items.
    val winner = LinkedHashMap<Long, MediaItem>()
    for (rec in this) {
        // Recommendations without a tmdbId skip the winner search and are emitted unchanged.
        val tmdbId = rec.item.tmdbId ?: continue
        val current = winner[tmdbId]
        if (current == null || isBetterVersion(rec.item, current)) {
            winner[tmdbId] = rec.item
        }
    }
    val emitted = LinkedHashSet<Long>()
    return this.mapNotNull { rec ->
        val tmdbId = rec.item.tmdbId
        when {
            tmdbId == null -> rec
            emitted.contains(tmdbId) -> null
            else -> {
                emitted.add(tmdbId)
                val best = winner[tmdbId]
                // Only the item is swapped for the winner. The rest of the first recommendation's
                // fields are kept.
                if (best != null && best.id != rec.item.id) rec.copy(item = best)
                else rec
            }
        }
    }
}
