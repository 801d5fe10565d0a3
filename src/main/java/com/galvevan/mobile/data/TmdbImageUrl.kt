package com.galvevan.mobile.data

/**
 * Base of the TMDB image CDN. The system property `galvevan.images` replaces it, so runs and
 * tests fetch images from the stub server instead.
 */
private val TMDB_IMAGE_BASE: String
    get() = System.getProperty("galvevan.images") ?: "https://image.tmdb.org/"

/**
 * TMDB image URL for a [path] such as "/abc.jpg" at [size] ("w300", "w780", "original"). A null
 * or blank path gives null. Needs no session.
 */
fun tmdbImageUrl(path: String?, size: String): String? {
    if (path.isNullOrBlank()) return null
    return "${TMDB_IMAGE_BASE.trimEnd('/')}/t/p/$size/${path.trimStart('/')}"
}

/** Receiver form of [tmdbImageUrl]. */
@JvmName("tmdbImageUrlOf")
fun String?.tmdbImageUrl(size: String): String? = tmdbImageUrl(this, size)
