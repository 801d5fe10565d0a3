package com.galvevan.mobile.ui.tabs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galvevan.mobile.ui.theme.knMutedGray
import com.galvevan.mobile.ui.theme.knSoftGray

private val searchPlaceholder: @Composable () -> Unit = { Text("Buscar películas y series", color = knMutedGray) }

/**
 * Null contentDescription marks this icon decorative, so screen readers skip it.
 */
private val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = null,
        tint = knSoftGray
    )
}

/**
 * Labelled, unlike the search icon, so screen readers announce it.
 */
private val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = "Limpiar",
        tint = knSoftGray
    )
}

/**
 * Also labelled; same knSoftGray tint as the other search icons.
 */
private val micIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Mic,
        contentDescription = "Buscar por voz",
        tint = knSoftGray
    )
}
