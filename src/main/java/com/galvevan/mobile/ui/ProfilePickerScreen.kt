/*
 * Shows the profile picker over a dark background. Profiles are loaded through a screen-scoped
 * ProfilesViewModel, and a chosen profile is entered through the shared AppViewModel.
 * ProfilePickerScreen keeps all selection, managing, editor and PIN-prompt state in remembered
 * holders, passes them to the grid items, and shows PinPrompt or ProfileEditor as dialogs while
 * their holders are set. Entering a profile first runs a shrink animation in a LaunchedEffect
 * keyed on the selected profile, then asks AppViewModel to select it. The editor sends create,
 * update, PIN and delete actions to ProfilesViewModel and closes only when the action succeeds.
 */
package com.galvevan.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvevan.mobile.data.Profile
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

/** Avatares de perfil: el nombre que guarda el servidor y su color. */
private val AvatarColors = listOf(
    "red" to Color(0xFFE53935),
    "orange" to KnBrandOrange,
    "blue" to Color(0xFF1E88E5),
    "green" to Color(0xFF43A047),
    "purple" to Color(0xFF8E24AA),
    "yellow" to Color(0xFFFDD835),
)

/**
 * Linear lookup by the stored name. Any name not in AvatarColors, for example "pink", falls back
 * to KnMutedGray, so such a profile still gets a drawn avatar.
 */
private fun avatarColor(avatar: String): Color =
    AvatarColors.firstOrNull { it.first == avatar }?.second ?: KnMutedGray

/**
 * Selector de perfiles. Tocar un perfil abierto lo anima hacia el centro y entra; uno con PIN pide
 * el PIN primero. En modo "Administrar" tocar un perfil abre su editor (nombre, avatar, infantil,
 * PIN y borrar). Los perfiles se leen con un [ProfilesViewModel] propio de esta pantalla, así cada
 * vez que se abre se ve la lista y el perfil activo actuales.
 */
@Composable
fun ProfilePickerScreen(model: AppViewModel) {
    // Collected so the screen recomposes when AppViewModel's current screen or error changes. Both
    // fromHome and the error line below read it.
    val appState by model.state.collectAsState()
    // An explicit store owner is passed, so this ProfilesViewModel belongs to that owner instead
    // of the default LocalViewModelStoreOwner that viewModel() would use.
    val profilesModel: ProfilesViewModel = viewModel(viewModelStoreOwner = rememberScreenViewModelStoreOwner())
    val state by profilesModel.state.collectAsState()
    // True only when the current screen is ProfilePicker with forcePicker set. Any other screen,
    // or forcePicker false, gives false, which hides the close button and disables the back
    // handler.
    val fromHome = (appState.screen as? AppScreen.ProfilePicker)?.forcePicker == true

    // Setting this to a profile restarts the LaunchedEffect below and begins the enter animation.
    // Resetting it to null snaps the animation back.
    val selectedForAnim = remember { mutableStateOf<Profile?>(null) }
    // Not read here. It is handed to each grid item along with the other holders.
    val selectedTileCenter = remember { mutableStateOf<Offset?>(null) }
    // Toggled by the top-right button. It switches the title text, and it is passed to the grid
    // items.
    val managing = remember { mutableStateOf(false) }
    // A null target with showEditor true opens the editor in create mode. A profile target opens
    // it in edit mode.
    val editorTarget = remember { mutableStateOf<Profile?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    // A non-null value shows PinPrompt for that profile. pinError records whether a submitted PIN
    // was rejected.
    val pinPromptTarget = remember { mutableStateOf<Profile?>(null) }
    val pinError = remember { mutableStateOf(false) }
    // Progress from 0 to 1 of the enter animation, shared with every grid item.
    val animProgress = remember { Animatable(0f) }
    // Centre of the whole screen in root coordinates, which the selected tile animates toward. It
    // stays Offset.Zero until the first layout pass.
    var targetCenter by remember { mutableStateOf(Offset.Zero) }

    // Abierto desde Inicio, "atrás" vuelve allí sin cambiar de perfil.
    BackHandler(enabled = fromHome) { model.dismissPickerToHome() }

    // A selected tile shrinks toward the screen centre, then the profile is entered. A failed
    // select clears the selection, which snaps the animation back.
    LaunchedEffect(selectedForAnim.value) {
        val profile = selectedForAnim.value
        // Also taken on first composition. snapTo resets without animating, so a tile whose
        // selection failed jumps straight back to its place.
        if (profile == null) {
            animProgress.snapTo(0f)
            return@LaunchedEffect
        }
        // Clears any earlier error so a stale message is not shown during the new attempt.
        model.clearError()
        // Suspends for the full 600 ms, so selectProfile is only called after the animation ends.
        // If the key changes mid-animation, the effect is cancelled and the profile is never
        // selected.
        animProgress.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
        // On failure the selection is set to null, which restarts this effect in its null branch
        // and resets the animation. On success nothing here changes.
        model.selectProfile(profile.id) { ok -> if (!ok) selectedForAnim.value = null }
    }

    // onGloballyPositioned runs after every layout of the full-screen box. For example, a
    // 1080×2400 px box at the origin gives a targetCenter of (540, 1200).
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(KnDeepBlack)
            .onGloballyPositioned { targetCenter = it.boundsInRoot().center },
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weighted Spacer pushes the manage toggle to the right edge whether or not the
            // close button is shown.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (fromHome) {
                    IconButton(onClick = model::dismissPickerToHome) {
                        Icon(Icons.Filled.Close, contentDescription = "Volver", tint = Color.White)
                    }
                }
                Spacer(Modifier.weight(1f))
                // The toggle appears only in Ready, since there are no tiles to manage while
                // loading or after an error.
                if (state is ProfilesUiState.Ready) {
                    TextButton(onClick = { managing.value = !managing.value }) {
                        Text(if (managing.value) "Listo" else "Administrar perfiles", color = KnSoftGray)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = if (managing.value) "Administrar perfiles" else "¿Quién está mirando?",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(28.dp))
            // Binding the state to s lets each branch smart-cast it. In Ready, the grid's
            // weight(1f, fill = false) caps it at the remaining height without forcing it to fill
            // that height, so it scrolls when there are many profiles and leaves room for the
            // error text below.
            when (val s = state) {
                is ProfilesUiState.Loading -> CircularProgressIndicator(color = KnBrandOrange)
                is ProfilesUiState.Error -> {
                    Text(s.message, color = KnSoftGray, fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    // Retry calls profilesModel.load directly. The screen leaves the Error branch
                    // once the model's state changes.
                    TextButton(onClick = profilesModel::load, content = reintentarButton)
                }
                is ProfilesUiState.Ready -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    modifier = Modifier.weight(1f, fill = false),
                ) {
                    // One grid cell per profile. ReadyScreenGridItem receives the shared holders,
                    // and the lambda it returns is invoked with this grid item scope and index i.
                    items(s.profiles.size) { i ->
                        ReadyScreenGridItem(
                            s.profiles, animProgress, s.profiles, targetCenter, s.activeProfileId,
                            selectedForAnim, selectedTileCenter, managing, editorTarget, showEditor,
                            pinPromptTarget, pinError,
                        ).invoke(this, i)
                    }
                    // Always the last cell, after all profiles. Clearing editorTarget makes sure
                    // the editor opens in create mode even if an edit target was left set.
                    item {
                        AddProfileTile(onClick = {
                            editorTarget.value = null
                            showEditor.value = true
                        })
                    }
                }
            }
            // Errors of AppViewModel.selectProfile without a PIN ("No se pudo cambiar de perfil").
            appState.error?.let { error ->
                Spacer(Modifier.height(16.dp))
                // Shown under the grid whenever AppViewModel holds an error. clearError in the
                // animation effect removes it at the start of the next attempt.
                Text(error, color = Color(0xFFE74C3C), fontSize = 13.sp)
            }
        }
    }

    // A rejected PIN sets pinError and leaves the dialog open. Only onDismiss clears both the
    // target and the error, so the next prompt starts without the error line.
    pinPromptTarget.value?.let { profile ->
        PinPrompt(
            profile = profile,
            error = pinError.value,
            onSubmit = { pin ->
                model.selectProfile(profile.id, pin) { ok -> if (!ok) pinError.value = true }
            },
            onDismiss = {
                pinPromptTarget.value = null
                pinError.value = false
            },
        )
    }

    // ProfileEditor leaves composition when showEditor is false, so its remembered fields are
    // dropped. The next open therefore starts from the target's values again.
    if (showEditor.value) {
        ProfileEditor(
            target = editorTarget.value,
            profilesModel = profilesModel,
            onClose = {
                showEditor.value = false
                editorTarget.value = null
            },
        )
    }
}

/** Cuadro de un perfil: avatar con su inicial, nombre y candado si tiene PIN. */
@Composable
internal fun ProfileTile(
    profile: Profile,
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isManaging: Boolean = false,
) {
    // clip comes before clickable so the ripple follows the rounded corners. padding comes after
    // clickable, so the touch area includes the padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) makes the avatar a square whose side equals the tile's width in its grid
        // column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(avatarColor(profile.avatar))
                // The profile in use is outlined in brand orange.
                .then(if (isActive) Modifier.border(2.dp, KnBrandOrange, RoundedCornerShape(12.dp)) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character of the name, uppercased. For example, "ana" is shown as
            // "A".
            Text(
                text = profile.name.take(1).uppercase(),
                color = Color.White,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
            )
            // In manage mode, a dark overlay covers the whole square with an edit icon, on top of
            // the initial.
            if (isManaging) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Edit, contentDescription = "Editar", tint = Color.White, modifier = Modifier.size(28.dp))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(profile.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The lock icon sits beside the name only for profiles that have a PIN.
            if (profile.hasPin) {
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Filled.Lock, contentDescription = "Con PIN", tint = KnMutedGray, modifier = Modifier.size(14.dp))
            }
        }
        // An extra line appears under the name only for kids profiles.
        if (profile.isKids) {
            Text("Infantil", color = KnBrandOrange, fontSize = 11.sp)
        }
    }
}

/**
 * Uses the same clip, padding and square box as ProfileTile so it lines up with the profile tiles
 * in the grid.
 */
@Composable
private fun AddProfileTile(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the "Agregar perfil" text below already labels the
            // tile.
            Icon(Icons.Filled.Add, contentDescription = null, tint = KnSoftGray, modifier = Modifier.size(36.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text("Agregar perfil", color = KnSoftGray, fontSize = 14.sp)
    }
}

/** Pide el PIN de un perfil bloqueado; un PIN rechazado deja el cuadro abierto con su error. */
@Composable
private fun PinPrompt(profile: Profile, error: Boolean, onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // The typed PIN is held only in this dialog. It starts empty each time the prompt enters
    // composition.
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(pin) }) { Text("Entrar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelarPinPromptButton) },
        title = { Text("PIN de ${profile.name}", color = Color.White) },
        text = {
            Column {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = pinLabel,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // The error flag comes from the caller's pinError, so it stays shown while the
                // user retypes until the dialog is dismissed.
                if (error) {
                    Spacer(Modifier.height(8.dp))
                    Text("PIN incorrecto", color = Color(0xFFE74C3C), fontSize = 13.sp)
                }
            }
        },
        containerColor = Color(0xFF1C1E22),
    )
}

/**
 * Crea un perfil ([target] null) o edita uno: nombre, avatar e infantil; para uno existente
 * también su PIN (poner, cambiar, quitar) y borrarlo. Cada acción cierra el cuadro al salir bien.
 */
@Composable
private fun ProfileEditor(target: Profile?, profilesModel: ProfilesViewModel, onClose: () -> Unit) {
    // Fields start from the target when editing. A new profile starts with a blank name, the first
    // avatar key "red", and kids off.
    var name by remember { mutableStateOf(target?.name ?: "") }
    var avatar by remember { mutableStateOf(target?.avatar ?: AvatarColors.first().first) }
    var isKids by remember { mutableStateOf(target?.isKids ?: false) }
    var editingPin by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Shared by create, update and PIN actions. Success closes the dialog, and failure keeps it
    // open with a generic message.
    val done: (Boolean) -> Unit = { ok -> if (ok) onClose() else message = "No se pudo guardar. Probá de nuevo." }

    // The confirm button chooses create or update only by whether target is null.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                if (target == null) profilesModel.createProfile(name, avatar, isKids, done)
                else profilesModel.updateProfile(target.id, name, avatar, isKids, done)
            }) {
                Text(if (target == null) "Crear" else "Guardar", color = KnBrandOrange, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = cancelarEditorButton) },
        title = { Text(if (target == null) "Nuevo perfil" else "Editar perfil", color = Color.White) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = nombreLabel,
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One swatch per AvatarColors entry. The selected key gets a white ring, and
                    // tapping a swatch stores its key, which is the name avatarColor later looks
                    // up.
                    for ((key, color) in AvatarColors) {
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(color)
                                .then(if (key == avatar) Modifier.border(2.dp, Color.White, CircleShape) else Modifier)
                                .clickable { avatar = key },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Perfil infantil", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(
                        checked = isKids,
                        onCheckedChange = { isKids = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = KnBrandOrange),
                    )
                }
                // PIN and delete controls need target.id, so they appear only when editing an
                // existing profile.
                if (target != null) {
                    Spacer(Modifier.height(8.dp))
                    // Three PIN states: entering a new PIN, an existing PIN with change and remove
                    // buttons, or no PIN with a lock button.
                    if (editingPin) {
                        OutlinedTextField(
                            value = pin,
                            onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                            label = nuevoPinLabel,
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                        Row {
                            // Sends the PIN exactly as typed, already limited to digits and at
                            // most 8 characters.
                            TextButton(onClick = { profilesModel.setProfilePin(target.id, pin, done) }) {
                                Text("Guardar PIN", color = KnBrandOrange, fontSize = 13.sp)
                            }
                            // Clearing pin on cancel means that reopening the PIN field starts
                            // blank.
                            TextButton(onClick = { editingPin = false; pin = "" }, content = cancelarCambioPinButton)
                        }
                    } else if (target.hasPin) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("PIN activo", color = KnSoftGray, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            TextButton(onClick = { editingPin = true }, content = cambiarPinButton)
                            // Passing null as the PIN is the remove action. It shares the done
                            // callback with the other saves.
                            TextButton(onClick = { profilesModel.setProfilePin(target.id, null, done) }, content = quitarPinButton)
                        }
                    } else {
                        TextButton(onClick = { editingPin = true }, content = bloquearConPinButton)
                    }
                    // Delete has its own callback that carries an error text. On failure that text
                    // is shown instead of the generic message.
                    TextButton(onClick = {
                        profilesModel.deleteProfile(target.id) { ok, error -> if (ok) onClose() else message = error }
                    }) {
                        Text("Eliminar perfil", color = Color(0xFFE74C3C), fontSize = 13.sp)
                    }
                }
                // The last failure message stays under the controls until another failed action
                // replaces it or the dialog closes.
                message?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Color(0xFFE74C3C), fontSize = 13.sp)
                }
            }
        },
        containerColor = Color(0xFF1C1E22),
    )
}
