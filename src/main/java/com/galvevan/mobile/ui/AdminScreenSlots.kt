/*
 * Holds fixed Compose content for the admin screen: titles, labels, icons and button bodies for
 * the end-session prompt, the per-account actions menu, the expiration and device-limit dialogs,
 * account deletion and account creation. Each value is a lambda with the receiver that its target
 * slot expects. Plain `() -> Unit` values go to title, text, label and icon slots, `RowScope`
 * values go to button content, and `LazyItemScope` values are passed to a lazy list's `item` call.
 * Nothing here reads state or takes callbacks. The dialogs and menus that use these values supply
 * the click handling and the field values.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnMutedGray

/**
 * Each val in this object is built once and the same instance is handed out on every use, so these
 * lambdas must keep holding fixed content only, with no state or captured values.
 */
internal object AdminScreenSlots {
    /**
     * The tint is a fixed white rather than a theme colour. Unlike the menu-entry icons further
     * down, this icon keeps a contentDescription, so screen readers announce it.
     */
    internal val volverIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ArrowBack,
            contentDescription = "Volver",
            tint = androidx.compose.ui.graphics.Color.White,
        )
    }

    /**
     * The `LazyItemScope` receiver lets this value be handed directly to a lazy list `item` call.
     * Its body only calls `AdminSectionHeader` with the section title.
     */
    internal val ahoraReproduciendoItem: @Composable LazyItemScope.() -> Unit = {
        AdminSectionHeader("Ahora reproduciendo")
    }

    /**
     * The 16.dp horizontal and 8.dp vertical padding is set inside the item, so the message keeps
     * its inset without the list adding a modifier.
     */
    internal val nadieReproduciendoItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Nadie está reproduciendo en este momento",
            modifier =
                androidx.compose.ui.Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            color = KnMutedGray,
            fontSize = 13.sp,
        )
    }

    /**
     * The 16.dp icon, 4.dp gap and 13.sp label are sized together to fit inside a compact button
     * row.
     */
    internal val crearButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier =
                androidx.compose.ui.Modifier
                    .size(16.dp),
        )
        Spacer(androidx.compose.ui.Modifier.width(4.dp))
        Text("Crear", fontSize = 13.sp)
    }

    /**
     * As a list item this gap scrolls with the content, leaving room after the last entry.
     */
    internal val espacioFinalItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(androidx.compose.ui.Modifier.height(28.dp))
    }

    /**
     * The 0xFFE05B5B literal is repeated for the block icon and the end-session, delete-account
     * and delete buttons, so changing the color for destructive actions means editing every copy.
     */
    internal val terminarSesionIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Block,
            contentDescription = "Terminar sesión",
            modifier =
                androidx.compose.ui.Modifier
                    .size(22.dp),
            tint =
                androidx.compose.ui.graphics.Color(
                    0xFFE05B5B
                ),
        )
    }

    /**
     * The title colour is set explicitly to white, as with the other titles in this object, so it
     * does not follow the dialog's default text colour.
     */
    internal val terminarSesionTitle: @Composable () -> Unit = {
        Text("¿Terminar la sesión?", color = androidx.compose.ui.graphics.Color.White)
    }

    /**
     * This is the confirm label of the end-session prompt. It repeats the 0xFFE05B5B literal used
     * by the block icon above.
     */
    internal val terminarButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Terminar",
            color =
                androidx.compose.ui.graphics.Color(
                    0xFFE05B5B
                ),
        )
    }

    /**
     * The cancel lambdas here and below are identical, so a style change to cancel buttons has to
     * be made in all five.
     */
    internal val cancelarExpulsionButton: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = KnMutedGray)
    }

    /**
     * No text in this object is paired with this icon, so it carries its own contentDescription.
     * The menu-entry icons below pass null instead.
     */
    internal val accionesIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "Acciones",
            tint = KnMutedGray,
        )
    }

    /**
     * This is the menu entry text that goes with `cambiarExpiracionIcon` below. Entry texts are
     * white, except the delete entry, which uses the 0xFFE05B5B literal.
     */
    internal val cambiarExpiracionText: @Composable () -> Unit = {
        Text("Cambiar expiración", color = androidx.compose.ui.graphics.Color.White)
    }

    /**
     * A null contentDescription lets screen readers skip this icon, since the text beside it
     * already says what the action is.
     */
    internal val cambiarExpiracionIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Schedule, contentDescription = null, tint = KnMutedGray)
    }

    /**
     * This is the menu entry text that goes with `limiteDispositivosIcon`.
     */
    internal val limiteDispositivosText: @Composable () -> Unit = {
        Text("Límite de dispositivos", color = androidx.compose.ui.graphics.Color.White)
    }

    /**
     * The contentDescription is null for the same reason as the schedule icon: the entry text
     * beside it already names the action.
     */
    internal val limiteDispositivosIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Devices, contentDescription = null, tint = KnMutedGray)
    }

    /**
     * This is the only menu entry text drawn in 0xFFE05B5B instead of white, which sets deletion
     * apart from the other actions.
     */
    internal val eliminarCuentaText: @Composable () -> Unit = {
        Text(
            text = "Eliminar cuenta",
            color =
                androidx.compose.ui.graphics.Color(
                    0xFFE05B5B
                ),
        )
    }

    /**
     * The icon and text of the delete entry share the 0xFFE05B5B tint, so changing that colour
     * means editing both.
     */
    internal val eliminarCuentaIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            tint =
                androidx.compose.ui.graphics.Color(
                    0xFFE05B5B
                ),
        )
    }

    /**
     * This is the only warning shown before deletion, so it must keep saying that the action
     * cannot be undone.
     */
    internal val eliminarCuentaPrompt: @Composable () -> Unit = {
        Text("Se borra la cuenta con sus perfiles y progreso. No se puede deshacer.", color = KnMutedGray)
    }

    /**
     * This is the confirm label of the deletion dialog, shown after `eliminarCuentaPrompt`.
     */
    internal val eliminarButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Eliminar",
            color =
                androidx.compose.ui.graphics.Color(
                    0xFFE05B5B
                ),
        )
    }

    /**
     * The "ej. 3" is only text inside the label. Nothing here reads or parses the field's value.
     */
    internal val limiteLabel: @Composable () -> Unit = {
        Text("Límite (ej. 3)")
    }

    /**
     * This is the field label for the expiration dialog. Like the limit label, the example number
     * is only part of the displayed text.
     */
    internal val diasLabel: @Composable () -> Unit = {
        Text("Días (ej. 30)")
    }

    /**
     * This is the only confirm label here drawn in `KnBrandOrange` instead of 0xFFE05B5B, which
     * sets a save apart from the destructive confirmations.
     */
    internal val guardarButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar",
            color = KnBrandOrange,
        )
    }

    /**
     * This is the cancel label for the expiration dialog.
     */
    internal val cancelarExpiracionButton: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = KnMutedGray)
    }

    /**
     * This is the cancel label for the device-limit dialog.
     */
    internal val cancelarLimiteButton: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = KnMutedGray)
    }

    /**
     * This is the cancel label for the account-deletion dialog.
     */
    internal val cancelarEliminacionButton: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = KnMutedGray)
    }

    /**
     * This is the cancel label for the create-account dialog.
     */
    internal val cancelarCreacionButton: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = KnMutedGray)
    }

    /**
     * This is the title of the create-account dialog. It is white like the other titles.
     */
    internal val crearCuentaTitle: @Composable () -> Unit = {
        Text("Crear cuenta", color = androidx.compose.ui.graphics.Color.White)
    }

    /**
     * This is the username field label. It has no colour argument, so it takes whatever colour the
     * text field gives its label.
     */
    internal val usuarioLabel: @Composable () -> Unit = {
        Text("Usuario")
    }

    /**
     * The label states a minimum of 6 characters, but nothing here checks that length.
     */
    internal val contrasenaLabel: @Composable () -> Unit = {
        Text("Contraseña (mín. 6)")
    }

    /**
     * The label promises that leaving the field empty means no time limit.
     */
    internal val diasDuracionLabel: @Composable () -> Unit = {
        Text("Días de duración (vacío = sin límite)")
    }
}
