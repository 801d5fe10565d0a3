/*
 * Renders the phone-side UI for sending playback to a TV: a small cast icon and a dialog driven by
 * a DlnaCastViewModel. The dialog collects the view model's state flow, starts discovery once when
 * it opens in the Idle phase, and shows exactly one body composable for the current DlnaPhase.
 * Picker callbacks call different view model methods depending on whether a live channel id was
 * passed. The remote body passes play/pause, 10-second seeks and stop back to the view model. The
 * private body composables hold no Compose state; they only draw the values they receive and call
 * the lambdas passed down to them.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel

import com.galvevan.mobile.data.ActiveDeviceInfo
import com.galvevan.mobile.data.DlnaCaster
import com.galvevan.mobile.data.GoogleCastManager
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Ícono de "reproducir en TV".
 * `connected` lo pinta naranja cuando ya hay un cast en marcha.
 */
@Composable
fun CastIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    connected: Boolean = false,
    tint: Color = Color.White,
) {
    // The connected flag changes both the glyph and the tint. While connected, brand orange
    // overrides any tint the caller passed, so a custom tint only shows when nothing is being
    // cast.
    val icon = if (connected) Icons.Filled.CastConnected else Icons.Filled.Cast
    // Modifier order matters here: size then clickable then padding makes the whole 40dp square
    // the touch target, while the glyph is drawn in the 24dp left inside the 8dp padding on each
    // side.
    Icon(
        imageVector = icon,
        contentDescription = "Reproducir en TV",
        modifier = modifier
            .size(40.dp)
            .clickable(onClick = onClick)
            .padding(8.dp),
        tint = if (connected) KnBrandOrange else tint,
    )
}

/**
 * Modal "Reproducir en TV".
 * Hace el descubrimiento al abrir y delega el cast + el control remoto al
 * [DlnaCastViewModel].
 *
 * @param positionMs posición actual en ms.
 */
@Composable
fun DlnaCastDialog(
    itemId: Long,
    title: String,
    onDismiss: () -> Unit,
    positionMs: Long = 0,
    /** Si es TV en vivo: el id del canal; si no, null.
     *  Con esto activo el modal NO ofrece teles Galvevan. */
    liveChannelId: Long? = null,
    viewModel: DlnaCastViewModel = viewModel(),
) {
    // Every new state emitted by the view model recomposes the dialog. The when block below is
    // re-evaluated on each emission, so the visible body follows the phase.
    val state by viewModel.state.collectAsState()
    // Disparamos el descubrimiento al abrir, si está en reposo.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the dialog enters composition. The default
        // viewModel() instance is scoped to the enclosing ViewModelStoreOwner rather than to the
        // dialog, so its phase can outlive a close. The Idle check stops a reopened dialog from
        // restarting discovery while a cast is connecting or playing.
        if (state.phase == DlnaPhase.Idle) viewModel.startDiscovery()
    }

    // A back press or an outside tap only calls onDismiss. Unlike the close button below, it does
    // not call viewModel.dismiss first.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(KnDeepBlack, RoundedCornerShape(20.dp))
                .padding(20.dp),
        ) {
            // Título del modal.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Cast, null, Modifier.size(22.dp), tint = KnBrandOrange)
                Spacer(Modifier.size(10.dp))
                Text(
                    "Reproducir en TV",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(16.dp))

            // Idle draws nothing, so until discovery changes the phase only the title row and the
            // close button are visible.
            when (state.phase) {
                DlnaPhase.Discovering -> DiscoveringBody()
                DlnaPhase.Empty -> EmptyBody(onRetry = viewModel::startDiscovery)
                // The live channel only changes which list is shown and which cast call is used.
                // Galvevan devices get the item id plus positionMs, while DLNA and Chromecast get
                // the title instead of a start position.
                DlnaPhase.Picking -> PickerBody(
                    // Con canal en vivo solo mostramos las teles SIN app Galvevan.
                    galvevanDevices = if (liveChannelId != null) emptyList() else state.galvevanDevices,
                    renderers = state.renderers,
                    castRoutes = state.castRoutes,
                    onPickGalvevan = { info -> viewModel.dispatchTo(info, itemId, positionMs) },
                    onPickDlna = { renderer ->
                        if (liveChannelId != null) viewModel.castLiveTo(renderer, liveChannelId, title)
                        else viewModel.castTo(renderer, itemId, title)
                    },
                    onPickChromecast = { route ->
                        if (liveChannelId != null) viewModel.castLiveToChromecast(route, liveChannelId, title)
                        else viewModel.castToChromecast(route, itemId, title)
                    },
                    onRetry = viewModel::startDiscovery,
                )
                // If the view model has no active name yet, the generic "el dispositivo" text is
                // used instead.
                DlnaPhase.Connecting -> ConnectingBody(state.activeName ?: "el dispositivo")
                // Stop calls stopCast before onDismiss, so the view model is told to end the cast
                // before the dialog leaves composition.
                DlnaPhase.Playing -> RemoteBody(
                    state = state,
                    onPlayPause = viewModel::togglePlayPause,
                    onRewind = { viewModel.seekBy(-10) },
                    onForward = { viewModel.seekBy(10) },
                    onStop = { viewModel.stopCast(); onDismiss() },
                )
                // Sent shows only a confirmation with no remote controls, using the same
                // device-name fallback as Connecting.
                DlnaPhase.Sent -> SentBody(state.sentDeviceName ?: "el dispositivo")
                // Empty, Picking and Error all retry through the same startDiscovery call, so
                // every retry begins a fresh search.
                DlnaPhase.Error -> ErrorBody(state.error ?: "No se pudo castear", onRetry = viewModel::startDiscovery)
                DlnaPhase.Idle -> Unit
            }

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // Here viewModel.dismiss runs before the caller's onDismiss. The label changes to
                // "Ocultar" only in the Playing phase and reads "Cerrar" in every other phase.
                TextButton(onClick = { viewModel.dismiss(); onDismiss() }) {
                    Text(
                        if (state.phase == DlnaPhase.Playing) "Ocultar" else "Cerrar",
                        color = KnSoftGray,
                    )
                }
            }
        }
    }
}

// ── Cuerpos del modal según la fase ─────────────

@Composable
private fun DiscoveringBody() {
    // Same spinner-plus-text layout as ConnectingBody, so the two phases look alike and differ
    // only in their message.
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = KnBrandOrange,
            strokeWidth = 2.5.dp,
        )
        Spacer(Modifier.size(12.dp))
        Text("Buscando teles en tu red…", color = KnSoftGray, fontSize = 14.sp)
    }
}

/**
 * Zero content padding on the retry button lines its text up with the left edge of the hint text
 * above it.
 */
@Composable
private fun EmptyBody(onRetry: () -> Unit) {
    Column {
        Text("No encontré dispositivos para reproducir.", color = KnSoftGray, fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            "• Con la app Galvevan (Fire TV, etc.): abrila en ese dispositivo.\n" +
                "• TV sin la app (Samsung/Roku/LG): prendé la tele en la misma red WiFi y activá DLNA / \"compartir multimedia\".",
            color = KnMutedGray,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onRetry, contentPadding = PaddingValues(0.dp)) {
            Text("Buscar de nuevo", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws up to three sections, each only when its list is non-empty. If all three lists are empty,
 * only the retry button is shown. Example: no Galvevan devices, two cast routes and one renderer
 * give a Chromecast label with two rows, a 10dp spacer, then the DLNA label with one row.
 */
@Composable
private fun PickerBody(
    galvevanDevices: List<ActiveDeviceInfo>,
    renderers: List<DlnaCaster.Renderer>,
    castRoutes: List<GoogleCastManager.Route>,
    onPickGalvevan: (ActiveDeviceInfo) -> Unit,
    onPickDlna: (DlnaCaster.Renderer) -> Unit,
    onPickChromecast: (GoogleCastManager.Route) -> Unit,
    onRetry: () -> Unit,
) {
    Column {
        // Set once a section has been drawn. It ensures spacers go only between sections and never
        // above the first. The order is fixed as Galvevan, Chromecast, then DLNA.
        var hasPrevious = false
        if (galvevanDevices.isNotEmpty()) {
            SectionLabel("Con la app Galvevan")
            // A blank device name falls back to "Dispositivo". The device type gets only its first
            // character uppercased, so "fire tv" becomes "Fire tv", and a null type gives no
            // subtitle.
            galvevanDevices.forEach { info ->
                DeviceRow(
                    icon = Icons.Filled.Tv,
                    name = info.deviceName.ifBlank { "Dispositivo" },
                    subtitle = info.deviceType?.replaceFirstChar { it.uppercase() },
                    onClick = { onPickGalvevan(info) },
                )
            }
            hasPrevious = true
        }
        // Google Cast (Chromecast / Google TV), antes que DLNA.
        if (castRoutes.isNotEmpty()) {
            if (hasPrevious) Spacer(Modifier.height(10.dp))
            SectionLabel("Chromecast")
            castRoutes.forEach { route ->
                DeviceRow(
                    icon = Icons.Filled.Cast,
                    name = route.name,
                    subtitle = null,
                    onClick = { onPickChromecast(route) },
                )
            }
            hasPrevious = true
        }
        // hasPrevious is not set after this section because it is always drawn last.
        if (renderers.isNotEmpty()) {
            if (hasPrevious) Spacer(Modifier.height(10.dp))
            SectionLabel("Otras TVs (DLNA)")
            renderers.forEach { r ->
                DeviceRow(
                    icon = Icons.Filled.Tv,
                    name = r.friendlyName,
                    subtitle = null,
                    onClick = { onPickDlna(r) },
                )
            }
        }
        // The retry button is always drawn, even when the lists above are empty.
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = onRetry, contentPadding = PaddingValues(0.dp)) {
            Text("Buscar de nuevo", color = KnSoftGray)
        }
    }
}

/**
 * The label text is uppercased here, so callers pass normal case: "Chromecast" is shown as
 * "CHROMECAST".
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text.uppercase(),
        color = KnMutedGray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
    )
}

/**
 * The whole row is clickable. The weighted middle column takes the leftover width, which pushes
 * the trailing cast icon to the right edge whatever the length of the name.
 */
@Composable
private fun DeviceRow(icon: ImageVector, name: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(Color.White.copy(alpha = 0.08f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(20.dp), tint = KnSoftGray)
        }
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            // Long names are cut to one line with an ellipsis, so every row keeps the same height
            // except for the optional subtitle.
            Text(name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null and blank subtitles are both hidden. Chromecast and DLNA rows always pass null,
            // so only Galvevan rows can show a second line.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = KnMutedGray, fontSize = 11.sp)
            }
        }
        Icon(Icons.Filled.Cast, null, Modifier.size(18.dp), tint = KnBrandOrange)
    }
}

/**
 * Shown once playback has been handed off. It has no controls, only the device name and a prompt
 * to close the dialog.
 */
@Composable
private fun SentBody(deviceName: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(KnBrandOrange.copy(alpha = 0.2f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.CastConnected, null, Modifier.size(18.dp), tint = KnBrandOrange)
        }
        Spacer(Modifier.size(12.dp))
        Column {
            Text("Reproduciendo en $deviceName", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Ya podés cerrar esta ventana.", color = KnMutedGray, fontSize = 12.sp)
        }
    }
}

/**
 * Reuses the spinner style from DiscoveringBody and shows the name of the device being connected.
 */
@Composable
private fun ConnectingBody(name: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = KnBrandOrange,
            strokeWidth = 2.5.dp,
        )
        Spacer(Modifier.size(12.dp))
        Text("Conectando con $name…", color = KnSoftGray, fontSize = 14.sp)
    }
}

/** Control remoto mientras se reproduce en la TV. */
@Composable
private fun RemoteBody(
    state: DlnaCastUiState,
    onPlayPause: () -> Unit,
    onRewind: () -> Unit,
    onForward: () -> Unit,
    onStop: () -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CastConnected, null, Modifier.size(18.dp), tint = KnBrandOrange)
            Spacer(Modifier.size(8.dp))
            // Falls back to "TV" when there is no active name, which is shorter than the fallback
            // used in the dialog's other phases.
            Text("En ${state.activeName ?: "TV"}", color = KnMutedGray, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            state.activeTitle, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )

        Spacer(Modifier.height(14.dp))
        // Progreso
        val total = state.durationSec
        // Example: positionSec 90 with durationSec 360 gives 0.25. A position past the duration is
        // clamped to 1. A duration of 0 or less gives 0, which also avoids dividing by zero.
        val frac = if (total > 0) (state.positionSec.toFloat() / total).coerceIn(0f, 1f) else 0f
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(2.dp)),
        ) {
            // The inner bar fills frac of the outer track's width, drawing progress over the
            // translucent background.
            Box(
                Modifier
                    .fillMaxWidth(frac)
                    .height(4.dp)
                    .background(KnBrandOrange, RoundedCornerShape(2.dp)),
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(fmtTime(state.positionSec), color = KnMutedGray, fontSize = 11.sp)
            // The total time is only shown when a positive duration is known, so an unknown
            // duration shows the elapsed time alone.
            if (total > 0) {
                Text(fmtTime(total), color = KnMutedGray, fontSize = 11.sp)
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rewind and forward are kept as separate lambdas so the caller decides the seek step.
            // The dialog passes -10 and +10 seconds to seekBy.
            RemoteControl(Icons.Filled.Replay10, "Atrás 10s", onRewind)
            // Play/Pausa prominente naranja.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(KnBrandOrange, CircleShape)
                    .clickable(onClick = onPlayPause),
                contentAlignment = Alignment.Center,
            ) {
                // The icon shows the action a tap would take: PlayArrow while paused, Pause while
                // playing.
                Icon(
                    if (state.paused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = "Play/Pausa",
                    Modifier.size(30.dp),
                    tint = Color.Black,
                )
            }
            RemoteControl(Icons.Filled.Forward10, "Adelante 10s", onForward)
        }

        Spacer(Modifier.height(16.dp))
        // onStop is the dialog's lambda, which stops the cast and then closes the dialog.
        TextButton(onClick = onStop, modifier = Modifier.fillMaxWidth()) {
            Text("Detener y volver al celular", color = KnSoftGray)
        }
    }
}

@Composable
private fun RemoteControl(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // Same size-clickable-padding order as CastIconButton: a 46dp touch target around a 30dp
    // glyph.
    Icon(
        imageVector = icon,
        contentDescription = desc,
        modifier = Modifier
            .size(46.dp)
            .clickable(onClick = onClick)
            .padding(8.dp),
        tint = Color.White,
    )
}

@Composable
private fun ErrorBody(message: String, onRetry: () -> Unit) {
    // The retry button sits directly under the message, with no padding, aligned to its left edge.
    Column {
        // Fixed error red, not a theme colour.
        Text(message, color = Color(0xFFE05B5B), fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onRetry, contentPadding = PaddingValues(0.dp)) {
            Text("Reintentar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Formatea segundos como m:ss (o h:mm:ss si hace falta). */
private fun fmtTime(seconds: Int): String {
    // Negative input is clamped to 0, giving "0:00". Example: 3725 gives h=1, m=(125)/60=2, sec=5,
    // so "1:02:05". Example: 65 gives "1:05". Minutes are zero-padded only when hours are shown.
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
