/*
 * Shows a modal bottom sheet for one media item, with its title, a short meta line and two
 * actions: play and details. Each action goes through the private QuickAction row, whose handler
 * calls onDismiss before onPlay or onDetails, so the caller can clear the sheet from its state
 * before it navigates. A swipe or an outside tap only calls onDismiss.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Hoja de acciones rápidas (long-press sobre un póster): reproducir o ver el detalle. Cada acción
 * cierra la hoja antes de llamar a su callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemQuickActionsSheet(
    item: MediaItem,
    onPlay: (MediaItem) -> Unit,
    onDetails: (MediaItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest passes swipe-down and outside taps straight to onDismiss, and no item
    // callback runs on that path.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF1C1E22)) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            Text(item.displayTitle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Year and up to two genres, as on the hero.
            val meta = listOfNotNull(item.year) + item.genreLabels.take(2)
            // For example, year 2021 with genres Drama, Crimen and Thriller gives "2021  •  Drama
            // •  Crimen". With no year and no genres the line is left out rather than drawn empty.
            if (meta.isNotEmpty()) {
                Text(meta.joinToString("  •  "), color = KnSoftGray, fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))
            // onDismiss runs first, so the sheet has already been asked to close when onPlay
            // starts.
            QuickAction(Icons.Filled.PlayArrow, "Reproducir") { onDismiss(); onPlay(item) }
            QuickAction(Icons.Outlined.Info, "Ver detalles") { onDismiss(); onDetails(item) }
        }
    }
}

/**
 * A full-width row. Because clickable comes before the vertical padding, the padded area is part
 * of the tap target.
 */
@Composable
private fun QuickAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the label text names the action.
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}
