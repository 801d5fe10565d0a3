/*
 * Draws a full-width hero banner for one MediaItem. The layers are a cropped background image, a
 * darkening gradient, an optional genre pill at the top, and a column at the bottom with a logo or
 * title, a metadata line and two equal-width action buttons. HeroCard resolves image URLs and
 * labels from the item, then stacks these layers inside one Box in drawing order, so each later
 * child paints over the earlier ones. Both actions use the private HeroButton, and each tap hands
 * the same item back through onPlay or onDetails. Nothing here sets a height, so the card's height
 * comes from the caller's modifier and constraints.
 */
package com.galvevan.mobile.ui.components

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.ui.theme.KnDeepBlack

@Composable
fun HeroCard(
    item: MediaItem,
    onPlay: (MediaItem) -> Unit = {},
    onDetails: (MediaItem) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // artPath wins over backdropPath, both at the "w780" size. If both resolve to null, no image
    // is drawn and only the KnDeepBlack fill shows behind the gradient.
    val thumb = item.artPath.tmdbImageUrl("w780") ?: item.backdropPath.tmdbImageUrl("w780")
    // A null logo URL switches the title area below from an image to plain 30sp text.
    val logoUrl = item.logoPath.tmdbImageUrl("w500")
    // Only the first genre label feeds the top pill, and an empty list hides the pill. That same
    // genre also reappears in the metadata line.
    val tag = item.genreLabels.firstOrNull()

    Box(
        modifier
            .fillMaxWidth()
            .background(KnDeepBlack),
    ) {
        // Poster background
        if (thumb != null) {
            // Crop scales the image to cover the whole card, so edges are cut when its aspect
            // ratio differs from the card's.
            AsyncImage(
                model = thumb,
                contentDescription = item.displayTitle,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Degradado hacia negro en la parte inferior
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            KnDeepBlack.copy(alpha = 0.3f),
                            KnDeepBlack.copy(alpha = 0.8f),
                            KnDeepBlack,
                        ),
                    ),
                ),
        )

        // Tag pill arriba con el primer género
        if (tag != null) {
            // The padding before clip offsets the pill 40dp from the top edge. The padding after
            // background sits inside the rounded shape and gives the text its inner spacing.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 40.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.4f))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Text(
                    tag.uppercase(),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
            }
        }

        // Centro inferior: logo/título + metadatos + CTAs
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo takes 72% of the column width, with its height held between 44dp and 120dp.
            // Fit scales it into that box without cropping.
            if (logoUrl != null) {
                AsyncImage(
                    model = logoUrl,
                    contentDescription = item.displayTitle,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .heightIn(min = 44.dp, max = 120.dp),
                )
            } else {
                Text(
                    item.displayTitle,
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.height(10.dp))

            // For example, year 2021 with genres [Drama, Crime, Thriller] gives "2021  •  Drama  •
            // Crime", because only two genres are taken. A null year leaves just the genres.
            val meta = buildList {
                item.year?.let(::add)
                addAll(item.genreLabels.take(2))
            }
            // With no year and no genres the line is skipped, but the 18dp spacer below still
            // keeps the buttons apart from the title.
            if (meta.isNotEmpty()) {
                Text(
                    meta.joinToString("  •  "),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(18.dp))

            // Both buttons carry weight(1f), so they split whatever width remains after the 10dp
            // gap evenly.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                HeroButton(
                    label = "Ver ahora",
                    icon = Icons.Filled.PlayArrow,
                    background = Color.White,
                    contentColor = Color.Black,
                    onClick = { onPlay(item) },
                    modifier = Modifier.weight(1f),
                )
                HeroButton(
                    label = "Detalles",
                    icon = Icons.Outlined.Info,
                    background = Color(0x60505050),
                    contentColor = Color.White,
                    onClick = { onDetails(item) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun HeroButton(
    label: String,
    icon: ImageVector,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before background and clickable, so both the fill and the press indication stay
    // inside the 6dp rounded corners. The fixed 46dp height keeps both buttons the same size.
    Row(
        modifier
            .height(46.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The label text beside the icon already names the action, so the icon has no content
        // description.
        Icon(
            icon,
            contentDescription = null,
            tint = contentColor,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = contentColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
