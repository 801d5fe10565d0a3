/*
 * Renders the account tab: an avatar with the user's shown name, two playback preference controls,
 * an optional admin entry, and buttons to switch profile or log out. ProfileTab does no navigation
 * itself; the logout, profile-switch and admin actions arrive as callbacks. Whether the admin
 * entry appears is decided in a LaunchedEffect keyed on user.isAdmin. That effect loads the stored
 * session, asks the server for the profiles and checks whether the active one is marked as owner.
 * Each private composable collects a flow from a preference store as Compose state and writes
 * changes back through a coroutine in its own remembered scope, so what is shown always follows
 * what the store emits.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvevan.mobile.data.DataQuality
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.PlaybackPreferences
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.TrailerPreference
import com.galvevan.mobile.data.User
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

import kotlinx.coroutines.launch

/** Cuenta de Galvevan: identidad del usuario + acciones de cuenta. */
@Composable
fun ProfileTab(
    user: User,
    onLogout: () -> Unit,
    onSwitchProfile: () -> Unit = {},
    onOpenAdmin: () -> Unit = {},
) {
    // El punto de entrada al panel admin sólo se muestra si el perfil activo es
    // el del propietario.
    val context = LocalContext.current
    // Starts false so the admin row stays hidden until the check below finishes; remember keeps
    // the result across recompositions.
    var showAdminEntry by remember { mutableStateOf(false) }
    // Keyed on user.isAdmin, so the effect reruns only when that flag changes, and a running check
    // is cancelled on restart; other changes to user do not trigger it.
    LaunchedEffect(user.isAdmin) {
        // A non-admin user skips the server call, and the flag is reset, which hides the row if
        // isAdmin turns from true to false.
        if (!user.isAdmin) {
            showAdminEntry = false
            return@LaunchedEffect
        }
        // Cualquier fallo esconde el acceso en vez de propagarse.
        showAdminEntry = runCatching {
            // With no stored session the block yields false; the session is loaded again on every
            // run of the effect.
            val session = SessionStore(context).load() ?: return@runCatching false
            // A new client is built from the session's server URL and token for this single call.
            val response = GalvevanClient.create(session.serverUrl, session.token).profiles()
            // Only the active profile counts: if active id "b" is not owner but profile "a" is,
            // the result is false; if no profile matches, ?.isOwner is null and null == true is
            // false.
            response.profiles
                .firstOrNull { it.id == response.activeProfileId }?.isOwner == true
        }.getOrDefault(false)
    }
    // Outer box only paints the full-screen dark background behind the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(KnDeepBlack),
        contentAlignment = Alignment.TopStart,
    ) {
        // Filling the whole size is what lets the weighted spacer further down push the two
        // buttons to the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An 88dp circle with translucent orange sits behind a 44dp icon; the null
            // contentDescription marks the icon as decorative.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(KnBrandOrange.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Person,
                    contentDescription = null,
                    tint = KnBrandOrange,
                    modifier = Modifier.size(44.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
            // Se muestra el displayName cuando no está vacío; si no, el username.
            val shownName = user.displayName?.takeIf { it.isNotBlank() }
                ?: user.username.ifBlank { "Usuario" }
            // A name made only of spaces counts as empty: displayName "  " with username "u1"
            // shows "u1", and if both are blank the literal "Usuario" is shown.
            Text(
                text = shownName,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Cuenta Galvevan",
                color = KnSoftGray,
                fontSize = 13.sp,
            )
            // The wider 32dp gap separates the identity block from the settings below.
            Spacer(Modifier.height(32.dp))

            // Toggle de preferencia: trailer del hero solo en Wi-Fi (datos).
            TrailerWifiOnlyToggle()

            // Calidad de vídeo con datos móviles.
            Spacer(Modifier.height(10.dp))
            DataQualitySelector()

            // This row is composed only after the owner check returns true, so it can appear a
            // moment after the rest of the screen.
            if (showAdminEntry) {
                Spacer(Modifier.height(10.dp))
                // The whole row is the click target; clip comes before clickable so the ripple
                // keeps the rounded corners, and padding after clickable keeps the padded area
                // tappable.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(KnBrandOrange.copy(alpha = 0.10f))
                        .clickable(onClick = onOpenAdmin)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.AdminPanelSettings,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = KnBrandOrange,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            "Panel de administración",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "Reproducciones en vivo, cuentas y más",
                            color = KnMutedGray,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            // The weight takes all height left in the column, pinning both buttons to the bottom
            // whatever sits above them.
            Spacer(Modifier.weight(1f))
            // Calls onSwitchProfile, which does nothing unless the caller passes a handler.
            Button(
                onClick = onSwitchProfile,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = KnBrandOrange,
                    contentColor = Color.White,
                ),
            ) {
                Text("Cambiar perfil", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            // A faint white container makes logout visually secondary to the orange profile
            // button.
            Button(
                onClick = onLogout,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(alpha = 0.08f),
                    contentColor = Color.White,
                ),
            ) {
                Text("Cerrar sesión", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Selector de calidad de vídeo con DATOS MÓVILES (Wi-Fi usa siempre la máxima).
 */
@Composable
private fun DataQualitySelector() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // AUTO is shown until the preference flow emits its first value.
    val quality by PlaybackPreferences.dataQualityFlow(context)
        .collectAsState(initial = DataQuality.AUTO)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text = "Calidad con datos móviles",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = "En Wi-Fi siempre se usa la máxima calidad",
            color = KnMutedGray,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Chips are laid out in one row with 8dp gaps; nothing wraps them if they outgrow the
        // width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per DataQuality entry, in the enum's declaration order.
            for (option in DataQuality.entries) {
                // Selection compares against the collected value, so the highlight moves only
                // after the store emits the newly saved option.
                val selected = option == quality
                // A tap launches setDataQuality in this composable's scope; tapping the chip that
                // is already selected writes the same value again.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (selected) KnBrandOrange
                            else Color.White.copy(alpha = 0.10f),
                        )
                        .clickable { scope.launch { PlaybackPreferences.setDataQuality(context, option) } }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    // The selected chip uses black text on orange, and the others use white text
                    // on a faint background.
                    Text(
                        text = option.label,
                        color = if (selected) Color.Black else Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Toggle for playing the hero trailer only on Wi-Fi; both the whole row and the switch write to
 * TrailerPreference.
 */
@Composable
private fun TrailerWifiOnlyToggle() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the first emission the switch shows as on, because the initial value is true.
    val wifiOnly by TrailerPreference.wifiOnlyFlow(context).collectAsState(initial = true)
    // A tap on the row writes the negation of the value collected at that moment.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .clickable { scope.launch { TrailerPreference.setWifiOnly(context, !wifiOnly) } }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the free width, pushing the switch to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Trailer solo en Wi-Fi",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Reproduce el trailer del hero solo cuando estés en Wi-Fi",
                color = KnMutedGray,
                fontSize = 11.sp,
            )
        }
        // The switch writes the value it receives directly; checked follows the flow, so the thumb
        // moves once the store emits.
        Switch(
            checked = wifiOnly,
            onCheckedChange = { scope.launch { TrailerPreference.setWifiOnly(context, it) } },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = KnBrandOrange,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color.White.copy(alpha = 0.20f),
            ),
        )
    }
}
