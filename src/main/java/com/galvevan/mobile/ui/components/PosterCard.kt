/*
 * Draws one poster card, plus the thin progress strip that the cards share. PosterCard builds the
 * poster URL from the item's art path. It stacks the image, or a text fallback, with an optional
 * NUEVO badge and progress strip in a 2:3 box, and puts the title below. ProgressStrip is internal
 * so the landscape card in LandscapeContinueRow draws the same bar.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Póster 2:3 con el título debajo. [progress] (0..1) dibuja la barra de avance al pie del póster
 * y [isNew] la marca "NUEVO". [width] fija el ancho en las filas; un modifier con
 * fillMaxWidth (grillas) lo deja sin efecto, porque el ancho se ajusta a las restricciones que
 * llegan.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterCard(
    item: MediaItem,
    modifier: Modifier = Modifier,
    progress: Double? = null,
    isNew: Boolean = false,
    width: Dp = 110.dp,
    onClick: (MediaItem) -> Unit = {},
    onLongClick: ((MediaItem) -> Unit)? = null,
) {
    // This is null when tmdbImageUrl gives no URL for artPath, and that null switches the box
    // below to the text fallback.
    val poster = item.artPath.tmdbImageUrl("w342")
    // Clip comes before combinedClickable, so the press ripple is rounded like the card. When
    // onLongClick is null, null is passed on and the card does not handle long presses.
    Column(
        modifier
            .width(width)
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(
                onClick = { onClick(item) },
                onLongClick = onLongClick?.let { { it(item) } },
            ),
    ) {
        // At the default width of 110.dp, the 2:3 box is 165 dp tall (110 × 3 / 2).
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1A1D22)),
        ) {
            // Without a poster the title is written inside the dark box instead.
            if (poster != null) {
                AsyncImage(
                    model = poster,
                    contentDescription = item.displayTitle,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // The fallback title sits in the middle of the empty box, padded so it wraps
                // inside the card.
                Text(
                    item.displayTitle,
                    color = KnSoftGray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(8.dp),
                )
            }
            if (isNew) {
                // The badge sits in the top-left corner: first a 6.dp inset, then the rounded
                // orange fill, then inner padding around the text.
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(KnBrandOrange)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                ) {
                    Text("NUEVO", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The strip is drawn last, so it sits over the image or fallback text along the bottom
            // edge.
            if (progress != null) {
                ProgressStrip(progress, Modifier.align(Alignment.BottomStart))
            }
        }
        Spacer(Modifier.height(6.dp))
        // One line with an ellipsis keeps cards in a grid row the same height, whatever the title
        // length.
        Text(
            item.displayTitle,
            color = Color.White,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Barra de avance de 3 dp: fondo blanco tenue y el tramo visto en naranja. */
@Composable
internal fun ProgressStrip(progress: Double, modifier: Modifier = Modifier) {
    // The outer box is the full-width track in faint white, and the orange box inside it is the
    // part already watched.
    Box(
        modifier
            .fillMaxWidth()
            .height(3.dp)
            .background(Color.White.copy(alpha = 0.25f)),
    ) {
        // The fraction is clamped before use. For example, 0.3 fills 30 percent, 1.4 becomes a
        // full bar and -0.2 an empty one.
        Box(
            Modifier
                .fillMaxWidth(progress.toFloat().coerceIn(0f, 1f))
                .height(3.dp)
                .background(KnBrandOrange),
        )
    }
}
