/*
 * Renders a "Continuar viendo" section as a horizontal row of 16:9 cards. LandscapeContinueRow
 * lays out the section title and a LazyRow of cards. Each LandscapeCard picks an image and
 * overlays a play badge, a remove button and an optional progress strip, then shows the title and,
 * for episodes, a season and episode line. Both callbacks are passed through unchanged, so the row
 * keeps no state and the caller decides what a tap or a removal does.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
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
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.ui.theme.KnMutedGray

/**
 * Fila "Continuar viendo" en formato apaisado: imagen del episodio o fondo, barra de avance y
 * una X que pide sacar el título de la fila ([onRemoveFromContinue]; HomeTab confirma antes).
 */
@Composable
fun LandscapeContinueRow(
    section: HomeSection,
    onItemClick: (MediaItem) -> Unit = {},
    onRemoveFromContinue: (MediaItem) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        // The title is inset 16.dp to line up with the first card, which gets the same inset from
        // the LazyRow content padding.
        Text(
            section.title,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
        )
        // contentPadding is used instead of padding so cards can scroll under the 16.dp edge while
        // the first and last cards still rest inset.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id keeps each card's state with its item when one is removed and the rest
            // shift. Ids must be unique within the section, because LazyRow rejects duplicate
            // keys.
            items(section.items, key = { it.id }) { item ->
                LandscapeCard(item, onItemClick, onRemoveFromContinue)
            }
        }
        // This bottom gap separates the row from whatever section follows it.
        Spacer(Modifier.height(22.dp))
    }
}

/**
 * The card has a fixed width of 220.dp, and the 16:9 image box takes that width, so it is about
 * 124 dp tall (220 × 9 / 16).
 */
@Composable
private fun LandscapeCard(
    item: MediaItem,
    onItemClick: (MediaItem) -> Unit,
    onRemove: (MediaItem) -> Unit,
) {
    // The episode still is preferred; movies fall back to their backdrop.
    val image = item.stillPath.tmdbImageUrl("w300") ?: item.backdropPath.tmdbImageUrl("w300")
    // The whole card opens the item. The close icon has its own clickable, which takes taps inside
    // its circle, so tapping the X removes the item instead of opening it.
    Column(Modifier.width(220.dp).clickable { onItemClick(item) }) {
        // The dark fill shows while the image loads, and also when there is no image at all.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF1A1D22)),
        ) {
            // With neither a still nor a backdrop, the box stays a plain dark fill with only the
            // overlays drawn.
            if (image != null) {
                AsyncImage(
                    model = image,
                    contentDescription = item.displayTitle,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The play badge is decorative. It is a 38.dp circle, and the 6.dp inner padding
            // leaves a 26.dp glyph.
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(6.dp),
            )
            // The modifier order sets the geometry: a 4.dp inset from the corner, then a 26.dp
            // circle, then the clickable over that circle, then 4.dp of inner padding. The glyph
            // is 18.dp, but the tap area is the full circle.
            Icon(
                Icons.Filled.Close,
                contentDescription = "Quitar de Continuar viendo",
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable { onRemove(item) }
                    .padding(4.dp),
            )
            // The strip is drawn last in the box, so it paints over the image along the bottom
            // edge. A null progressFraction means no strip.
            item.progressFraction?.let { ProgressStrip(it, Modifier.align(Alignment.BottomStart)) }
        }
        Spacer(Modifier.height(6.dp))
        // One line with an ellipsis keeps long titles from wrapping under the card.
        Text(
            item.displayTitle,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Episodes add their season and number, e.g. "T2:E5 · El regreso".
        if (item.seasonNumber != null && item.episodeNumber != null) {
            // Both numbers must be present, so an item missing either one shows only the title
            // line. This line uses item.title, while the line above uses displayTitle.
            Text(
                "T${item.seasonNumber}:E${item.episodeNumber} · ${item.title}",
                color = KnMutedGray,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
