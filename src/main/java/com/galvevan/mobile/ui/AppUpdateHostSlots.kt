/*
 * Supplies the fixed texts and buttons for the app-update dialog across its states: a new version
 * is available, downloading, ready to install, and failed. Most values are title, text or
 * button-label slots. The two dismiss buttons are the exception: they are built here around their
 * labels and call `AppUpdater.dismiss()` directly. This means dismissing from those slots depends
 * on no callback from the host. The empty slot fills a button position in a state that offers no
 * action.
 */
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
internal object AppUpdateHostSlots {

    /**
     * The RowScope receiver matches TextButton's content slot, so these label lambdas can be
     * passed straight in as button content.
     */
    internal val actualizarButton: @Composable RowScope.() -> Unit = {
        Text("Actualizar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
    }

    /**
     * This "later" label for the new-version state uses `KnSoftGray`, so it reads as secondary
     * next to the orange "Actualizar".
     */
    internal val masTardeActualizarButton: @Composable RowScope.() -> Unit = {
        Text("Más tarde", color = KnSoftGray)
    }

    /**
     * This is the bold title for the new-version state.
     */
    internal val nuevaVersionTitle: @Composable () -> Unit = {
        Text("Nueva versión disponible", fontWeight = FontWeight.Bold)
    }

    // Intentionally empty slot content
    internal val sinAccionButton: @Composable () -> Unit = {
    }

    /**
     * This is the title shown while the update downloads. It has no matching action button here,
     * which is where the empty slot fits.
     */
    internal val descargandoTitle: @Composable () -> Unit = {
        Text("Descargando actualización…", fontWeight = FontWeight.Bold)
    }

    /**
     * This install label is styled the same as "Actualizar": orange and semi-bold.
     */
    internal val instalarButton: @Composable RowScope.() -> Unit = {
        Text("Instalar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
    }

    /**
     * This is the same text and colour as `masTardeActualizarButton`, but a separate value. It is
     * the label used inside `masTardeInstalarTextButton` below.
     */
    internal val masTardeInstalarButton: @Composable RowScope.() -> Unit = {
        Text("Más tarde", color = KnSoftGray)
    }

    /**
     * Dismiss button labelled with the "Más tarde" lambda above. Tapping it only calls
     * AppUpdater.dismiss() and installs nothing.
     */
    internal val masTardeInstalarTextButton: @Composable () -> Unit = {
        TextButton(
            onClick = { AppUpdater.dismiss() },
            content = masTardeInstalarButton
        )
    }

    /**
     * This is the bold title for the ready-to-install state.
     */
    internal val listoParaInstalarTitle: @Composable () -> Unit = {
        Text("Listo para instalar", fontWeight = FontWeight.Bold)
    }

    /**
     * This body text sets only a 14.sp size and takes its colour from the surrounding dialog.
     */
    internal val actualizacionDescargadaText: @Composable () -> Unit = {
        Text("La actualización se descargó. Tocá instalar para aplicarla.", fontSize = 14.sp)
    }

    /**
     * This is the label used inside `cerrarTextButton`. It is orange rather than gray because it
     * is that state's only button.
     */
    internal val cerrarButton: @Composable RowScope.() -> Unit = {
        Text("Cerrar", color = KnBrandOrange)
    }

    /**
     * Same shape as the other dismiss button, but labelled "Cerrar" in the brand colour.
     */
    internal val cerrarTextButton: @Composable () -> Unit = {
        TextButton(
            onClick = { AppUpdater.dismiss() },
            content = cerrarButton
        )
    }

    /**
     * This is the title for the failed-update state, which is closed through `cerrarTextButton`.
     */
    internal val noSePudoActualizarTitle: @Composable () -> Unit = {
        Text("No se pudo actualizar", fontWeight = FontWeight.Bold)
    }
}
