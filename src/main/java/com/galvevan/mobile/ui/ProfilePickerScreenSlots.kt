/*
 * Composable slot lambdas for the profile picker's buttons and text-field labels, each drawing
 * fixed Spanish text in theme colors. Values with a RowScope receiver fit button-content slots,
 * and the plain () -> Unit ones fit label slots. They hold no state and are top-level values, so
 * the same lambda is shared by every caller and every recomposition.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Semibold orange sets the retry label apart from the gray cancel labels.
 */
internal val reintentarButton: @Composable RowScope.() -> Unit = { Text("Reintentar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold) }
/**
 * This is the same gray Cancelar text as cancelarCambioPinButton and cancelarPinPromptButton, so
 * restyle the three together.
 */
internal val cancelarEditorButton: @Composable RowScope.() -> Unit = { Text("Cancelar", color = KnSoftGray) }
internal val nombreLabel: @Composable () -> Unit = { Text("Nombre") }
/**
 * The label states the accepted range of 4 to 8 digits; the text itself enforces nothing.
 */
internal val nuevoPinLabel: @Composable () -> Unit = { Text("PIN (4 a 8 dígitos)") }
internal val cancelarCambioPinButton: @Composable RowScope.() -> Unit = { Text("Cancelar", color = KnSoftGray) }
/**
 * The orange at 13.sp shares its size with quitarPinButton and the bloquearConPinButton text, so
 * these PIN actions read as one set.
 */
internal val cambiarPinButton: @Composable RowScope.() -> Unit = { Text("Cambiar", color = KnBrandOrange, fontSize = 13.sp) }
/**
 * Red marks removal as destructive; it keeps the same 13.sp size as the change label.
 */
internal val quitarPinButton: @Composable RowScope.() -> Unit = { Text("Quitar", color = Color(0xFFE74C3C), fontSize = 13.sp) }
/**
 * The icon has no content description because the text after it already says the same; the 6.dp
 * spacer separates them.
 */
internal val bloquearConPinButton: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Lock,
        null,
        modifier = Modifier.size(16.dp),
        tint = KnSoftGray
    )
    Spacer(Modifier.size(6.dp))
    Text("Bloquear con PIN", color = KnSoftGray, fontSize = 13.sp)
}
internal val cancelarPinPromptButton: @Composable RowScope.() -> Unit = { Text("Cancelar", color = KnSoftGray) }
/**
 * A bare label with no range hint, unlike nuevoPinLabel.
 */
internal val pinLabel: @Composable () -> Unit = { Text("PIN") }
