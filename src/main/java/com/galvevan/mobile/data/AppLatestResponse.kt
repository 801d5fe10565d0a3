package com.galvevan.mobile.data

/**
 * Última versión publicada de la app. versionCode se compara con BuildConfig.VERSION_CODE;
 * apkUrl puede ser absoluta o relativa a la URL del server.
 */
data class AppLatestResponse(
    val versionCode: Int = 0,
    val versionName: String = "",
    val releaseNotes: String = "",
    val mandatory: Boolean = false,
    val apkUrl: String = "",
)
