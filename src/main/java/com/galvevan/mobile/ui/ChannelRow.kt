/*
 * Draws one live channel in the list. It shows a logo tile, the channel name, what is on now and
 * what comes next from the optional EPG entry, and a star to toggle favourite. Tapping the row
 * calls `onClick`, and tapping the star calls `onToggleFavorite`. The row never changes any state
 * itself; `selected` and `favorite` come from the caller, which must pass updated values for the
 * highlight and the star to change. A missing logo falls back to initials, and a missing EPG entry
 * or empty fields just leave out those lines.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvevan.mobile.data.EpgEntry
import com.galvevan.mobile.data.LiveChannel
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Una fila de canal: logo, nombre, lo que dan ahora y lo siguiente según la EPG, y la estrella de
 * favorito. El canal que se está viendo va resaltado.
 */
@Composable
fun ChannelRow(
    channel: LiveChannel,
    selected: Boolean,
    epg: EpgEntry?,
    favorite: Boolean,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
) {
    // There is no end padding because the trailing `IconButton` brings its own size, which spaces
    // the star from the edge. The background is applied before `clickable`, and the padding after
    // it, so the tap area covers the padded region.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) KnBrandOrange.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile always takes 44.dp with a faint white background, so rows line up whether or
        // not a logo loads.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            // `isNullOrBlank` treats a null, empty or whitespace-only logo the same way: all of
            // them fall back to initials.
            if (channel.logo.isNullOrBlank()) {
                // This shows at most two characters, in upper case. For example, "Canal 9" gives
                // "CA" and "a" gives "A". An empty name leaves the tile blank.
                Text(channel.name.take(2).uppercase(), color = KnSoftGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            } else {
                // Coil loads the logo from `channel.logo`. At 40.dp inside the 44.dp box it keeps
                // a 2.dp margin, and `ContentScale.Fit` scales it without cropping.
                AsyncImage(
                    model = channel.logo,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(40.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` makes the text column fill the space between the logo and the star, so long
        // text ellipsizes instead of pushing the star off the row.
        Column(Modifier.weight(1f)) {
            // The name turns orange when `selected`, matching the tinted background of the row.
            Text(
                channel.name,
                color = if (selected) KnBrandOrange else Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This line appears only when both `epg` and its `now` entry are present.
            epg?.now?.let { now ->
                Text("Ahora: ${now.title}", color = KnSoftGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Only the first upcoming entry is shown. A null `epg`, a null `next` or an empty
            // `next` all leave this line out.
            epg?.next?.firstOrNull()?.let { next ->
                Text("Luego: ${next.title}", color = KnMutedGray, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The star has its own click handler, so tapping it calls `onToggleFavorite` rather than
        // the row's `onClick`.
        IconButton(onClick = onToggleFavorite) {
            // The icon, tint and contentDescription all switch on `favorite`. The description
            // names the action a tap will perform, not the current state.
            Icon(
                if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = if (favorite) "Quitar de favoritos" else "Agregar a favoritos",
                tint = if (favorite) KnBrandOrange else KnMutedGray,
            )
        }
    }
}
