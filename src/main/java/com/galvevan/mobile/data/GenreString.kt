package com.galvevan.mobile.data

/**
 * Splits a genre string ("Drama, Acción" or a JSON array such as ["Drama","Acción"]) into its
 * trimmed, non-blank labels. Null gives an empty list.
 */
fun parseGenreString(raw: String?): List<String> {
    if (raw.isNullOrBlank()) return emptyList()
    return raw.trim().removePrefix("[").removeSuffix("]")
        .split(',', '|')
        .map { it.trim().trim('"').trim() }
        .filter { it.isNotEmpty() }
}
