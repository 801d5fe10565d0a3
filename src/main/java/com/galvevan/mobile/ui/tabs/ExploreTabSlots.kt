/*
 * Holds a fixed "Reintentar" text label, brand orange and semibold, as a private composable
 * lambda.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.galvevan.mobile.ui.theme.KnBrandOrange

/**
 * The RowScope receiver means this can only be invoked inside row-scoped content.
 */
private val reintentarButton: @Composable RowScope.() -> Unit = {
    Text(
        "Reintentar",
        color = KnBrandOrange,
        fontWeight = FontWeight.SemiBold
    )
}
