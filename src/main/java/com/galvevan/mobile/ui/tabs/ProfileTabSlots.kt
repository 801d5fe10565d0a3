/*
 * Holds two private row-scoped composable text labels for profile actions, both at 14 sp.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The size is given in sp, so it follows the user's font scale.
 */
private val cambiarPerfilButton: @Composable RowScope.() -> Unit = { Text("Cambiar de perfil", fontSize = 14.sp) }

private val cerrarSesionButton: @Composable RowScope.() -> Unit = { Text("Cerrar sesión", fontSize = 14.sp) }
