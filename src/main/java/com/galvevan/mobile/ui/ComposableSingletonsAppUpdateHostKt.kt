package com.galvevan.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.data.AppUpdater
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Each value is a fixed slot content that captures no state, so one instance in this object is
 * reused on every recomposition.
 */
@Suppress("unused")
internal object ComposableSingletonsAppUpdateHostKt {

    /**
     * The RowScope receiver matches TextButton's content slot, so these label lambdas can be
     * passed straight in as button content.
     */
    internal val `lambda$1255486939`: @Composable RowScope.() -> Unit = {
        Text("Actualizar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$969915384`: @Composable RowScope.() -> Unit = {
        Text("Más tarde", color = KnSoftGray)
    }

    internal val `lambda$_924824286`: @Composable () -> Unit = {
        Text("Nueva versión disponible", fontWeight = FontWeight.Bold)
    }

    // Intentionally empty slot content
    internal val `lambda$_1970929515`: @Composable () -> Unit = {
    }

    internal val `lambda$_1734046567`: @Composable () -> Unit = {
        Text("Descargando actualización…", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$2016087379`: @Composable RowScope.() -> Unit = {
        Text("Instalar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$2134528853`: @Composable RowScope.() -> Unit = {
        Text("Más tarde", color = KnSoftGray)
    }

    /**
     * Dismiss button labelled with the "Más tarde" lambda above. Tapping it only calls
     * AppUpdater.dismiss() and installs nothing.
     */
    internal val `lambda$_1732368168`: @Composable () -> Unit = {
        TextButton(
            onClick = { AppUpdater.dismiss() },
            content = `lambda$2134528853`
        )
    }

    internal val `lambda$_1613926694`: @Composable () -> Unit = {
        Text("Listo para instalar", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$_1554705957`: @Composable () -> Unit = {
        Text("La actualización se descargó. Tocá instalar para aplicarla.", fontSize = 14.sp)
    }

    internal val `lambda$2136207252`: @Composable RowScope.() -> Unit = {
        Text("Cerrar", color = KnBrandOrange)
    }

    /**
     * Same shape as the other dismiss button, but labelled "Cerrar" in the brand colour.
     */
    internal val `lambda$_1730689769`: @Composable () -> Unit = {
        TextButton(
            onClick = { AppUpdater.dismiss() },
            content = `lambda$2136207252`
        )
    }

    internal val `lambda$_1493806821`: @Composable () -> Unit = {
        Text("No se pudo actualizar", fontWeight = FontWeight.Bold)
    }
}
