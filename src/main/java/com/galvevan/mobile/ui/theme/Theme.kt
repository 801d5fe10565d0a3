/*
 * Defines the app's named colours and GalvevanTheme, which maps them onto a dark Material3 colour
 * scheme for its content.
 */
package com.galvevan.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Brand orange, the same #FF7A1A the widget paints. */
val KnBrandOrange = Color(0xFFFF7A1A)
/**
 * The background and surface colour in the scheme, and the backdrop of the tabs.
 */
val KnDeepBlack = Color(0xFF101216)
/**
 * Used as the scheme outline and for secondary text and icons.
 */
val KnMutedGray = Color(0xFF9AA0A8)
/**
 * Used as onSurfaceVariant and for softer body text and icons.
 */
val KnSoftGray = Color(0xFFC8CCD2)

/** Dark Material3 scheme on the brand colours; MainActivity wraps the whole app in it. */
@Composable
fun GalvevanTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set; the other roles keep darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = KnBrandOrange,
            onPrimary = Color.White,
            background = KnDeepBlack,
            onBackground = Color.White,
            surface = KnDeepBlack,
            onSurface = Color.White,
            onSurfaceVariant = KnSoftGray,
            outline = KnMutedGray,
        ),
        content = content,
    )
}
