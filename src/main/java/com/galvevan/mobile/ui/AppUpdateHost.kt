/*
 * Shows a global software-update overlay that starts an update check the first time it is
 * composed, then renders one AlertDialog chosen from the current AppUpdater state. The state is
 * collected with collectAsState, so each new state recomposes this function and replaces the
 * dialog. Button clicks call AppUpdater's download, install and dismiss. Which dialog appears next
 * depends only on the state the singleton publishes after those calls.
 */
package com.galvevan.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.data.AppUpdater
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray
import kotlinx.coroutines.launch

// ============================================================================
//  AppUpdateHost — overlay global de "actualización disponible".
//
//  Al montarse dispara `AppUpdater.check()` en background y muestra los
//  AlertDialogs que correspondan según el estado del singleton `AppUpdater`:
//
//   • Available        → versión nueva + Actualizar / Más tarde (si no es obligatoria)
//   • Downloading      → progress dialog (bloqueante)
//   • ReadyToInstall   → "Listo para instalar" + botón final
//   • Failed           → mensaje de error
// ============================================================================

/** Montar una sola vez en el root del árbol. */
@Composable
fun AppUpdateHost() {
    val state by AppUpdater.state.collectAsState()
    // The context is read here because LocalContext is only available during composition. The
    // click lambdas below just capture it and pass it to download and install.
    val context = LocalContext.current
    // This scope is tied to this composable's time in composition. A download launched from the
    // Update button is cancelled if the host leaves the tree.
    val scope = rememberCoroutineScope()

    // Disparar el check inicial al montar.
    LaunchedEffect(Unit) {
        // The Unit key never changes, so the check runs once each time the host enters composition
        // and not on recompositions. Mounting the host twice would run the check twice.
        AppUpdater.check(SERVER_URL)
    }

    // Switching on the local val s, rather than the delegated state property, lets the compiler
    // smart-cast it. That gives each branch access to its subtype's fields such as info, total,
    // file or message.
    when (val s = state) {
        // Both of these states produce no UI, so the check itself happens silently until a result
        // arrives.
        AppUpdater.State.Idle,
        AppUpdater.State.Checking -> { /* sin dialog */ }

        is AppUpdater.State.Available -> {
            // Tapping outside the dialog or pressing back calls dismiss for every update,
            // mandatory ones included. The mandatory flag only removes the Later button.
            AlertDialog(
                onDismissRequest = { AppUpdater.dismiss() },
                title = {
                    Text("Nueva versión disponible")
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "Acme ${s.info.versionName} ya está lista.",
                            fontSize = 14.sp,
                        )
                        // The spacer and notes text are added only when the notes contain a
                        // non-whitespace character, so empty notes leave no gap.
                        if (s.info.releaseNotes.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                s.info.releaseNotes,
                                fontSize = 12.sp,
                                color = KnMutedGray,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // download is called inside a coroutine launched from the click
                                // because it is a suspending call. It runs in the host's scope and
                                // receives the same info object shown in the dialog.
                                AppUpdater.download(context, s.info)
                            }
                        },
                    ) { Text("Actualizar", color = KnBrandOrange) }
                },
                dismissButton = {
                    if (!s.info.mandatory) {
                        TextButton(onClick = { AppUpdater.dismiss() }) {
                            Text("Más tarde", color = KnSoftGray)
                        }
                    }
                },
                containerColor = KnDeepBlack,
                titleContentColor = Color.White,
                textContentColor = KnSoftGray,
            )
        }

        is AppUpdater.State.Downloading -> {
            // The dismiss callback is empty and there are no usable buttons, so this dialog stays
            // on screen until AppUpdater moves to another state. The progress fraction is
            // bytesRead / total, clamped to 0..1. For example, 3,000,000 of 12,000,000 bytes gives
            // 0.25. A total of zero or less gives 0, which avoids dividing by zero.
            AlertDialog(
                onDismissRequest = { /* bloqueado */ },
                title = { Text("Descargando actualización") },
                text = {
                    val pct = if (s.total > 0) (s.bytesRead.toFloat() / s.total).coerceIn(0f, 1f) else 0f
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The outer box is a full-width track in translucent white. The inner box
                        // is drawn on top of it and shows progress.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(3.dp)),
                        ) {
                            // fillMaxWidth(pct) takes that fraction of the track's width, so pct
                            // 0.25 fills a quarter of the bar.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(pct)
                                    .height(6.dp)
                                    .background(KnBrandOrange, RoundedCornerShape(3.dp)),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // toInt truncates the value, so 0.999 shows as 99%. The label reads 100%
                        // only once bytesRead reaches total.
                        Text(
                            "${(pct * 100).toInt()}%",
                            color = KnMutedGray,
                            fontSize = 12.sp,
                        )
                    }
                },
                confirmButton = { /* sin acción, descargando */ },
                containerColor = KnDeepBlack,
                titleContentColor = Color.White,
                textContentColor = KnSoftGray,
            )
        }

        is AppUpdater.State.ReadyToInstall -> {
            // The Install button passes the file carried by this state to install together with
            // the composition context. Both closing an outside tap and the Later button call
            // dismiss.
            AlertDialog(
                onDismissRequest = { AppUpdater.dismiss() },
                title = { Text("Disponible para instalar") },
                text = {
                    Text(
                        "La nueva versión está lista. Cuando se abra el instalador del sistema, " +
                            "revisá los permisos solicitados y completá la actualización.",
                        fontSize = 14.sp,
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        AppUpdater.install(context, s.file)
                    }) { Text("Instalar ahora", color = KnBrandOrange) }
                },
                dismissButton = {
                    TextButton(onClick = { AppUpdater.dismiss() }) {
                        Text("Después", color = KnSoftGray)
                    }
                },
                containerColor = KnDeepBlack,
                titleContentColor = Color.White,
                textContentColor = KnSoftGray,
            )
        }

        is AppUpdater.State.Failed -> {
            // The failure message is shown exactly as the state provides it. The close button and
            // an outside tap both call dismiss, which is the only exit from this dialog.
            AlertDialog(
                onDismissRequest = { AppUpdater.dismiss() },
                title = { Text("No se pudo actualizar") },
                text = {
                    Text(s.message, fontSize = 14.sp)
                },
                confirmButton = {
                    TextButton(onClick = { AppUpdater.dismiss() }) {
                        Text("Cerrar", color = KnBrandOrange)
                    }
                },
                containerColor = KnDeepBlack,
                titleContentColor = Color.White,
                textContentColor = KnSoftGray,
            )
        }
    }
}
