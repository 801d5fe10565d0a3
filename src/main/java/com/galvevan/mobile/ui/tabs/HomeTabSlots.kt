/*
 * Holds fixed text slots as top-level composable lambdas: a question about removing an item from
 * "Continuar viendo", its Quitar and Cancelar answers, and a retry label. The retry label is also
 * exposed as browseRetryButton, so other tabs get the same styling.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.mobile.ui.theme.KnBrandOrange

/**
 * The white question text that goes with quitarButton and cancelarButton.
 */
private val quitarPrompt: @Composable () -> Unit = {
    Text("¿Quitar de Continuar viendo?", color = Color.White)
}

/**
 * Orange gives the removal action more weight than the faded Cancelar.
 */
private val quitarButton: @Composable RowScope.() -> Unit = {
    Text("Quitar", color = KnBrandOrange)
}

/**
 * Half-transparent white gives Cancelar less emphasis than the orange Quitar action.
 */
private val cancelarButton: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Color.White.copy(alpha = 0.5f))
}

/**
 * browseRetryButton below reads this value, so it must be declared first. Top-level properties are
 * initialized in file order, and a later declaration would still be null at that point.
 */
private val reintentarButton: @Composable RowScope.() -> Unit = {
    Text(
        "Reintentar",
        color = KnBrandOrange,
        fontWeight = FontWeight.SemiBold
    )
}

/** This file's retry text for Explorar and Novedades (the copies in ExploreTabSlots.kt and NovedadesTabSlots.kt are private). */
internal val browseRetryButton: @Composable RowScope.() -> Unit = reintentarButton

/**
 * LazyItemScope receiver lets this be passed directly as a lazy list item's content; adds 20dp of
 * vertical space.
 */
private val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(20.dp)) }
