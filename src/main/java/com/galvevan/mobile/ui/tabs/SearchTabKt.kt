package com.galvevan.mobile.ui.tabs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

private val searchPlaceholder: @Composable () -> Unit = { Text("Buscar películas y series", color = KnMutedGray) }

/**
 * Null contentDescription marks this icon decorative, so screen readers skip it.
 */
private val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = null,
        tint = KnSoftGray
    )
}

/**
 * Labelled, unlike the search icon, so screen readers announce it.
 */
private val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = "Limpiar",
        tint = KnSoftGray
    )
}

/**
 * Also labelled; same KnSoftGray tint as the other search icons.
 */
private val micIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Mic,
        contentDescription = "Buscar por voz",
        tint = KnSoftGray
    )
}
