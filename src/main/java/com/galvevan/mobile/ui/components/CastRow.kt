/*
 * Renders a horizontally scrolling cast strip from a list of CastMember. CastRow sorts the list by
 * order, keeps at most maxMembers entries, and lays out a header above a LazyRow that hands each
 * entry to CastCard. CastCard gets a profile URL from tmdbImageUrl and shows it with Coil's
 * AsyncImage in a 72dp circle, or falls back to text initials. The name and an optional character
 * line sit beneath the picture. Nothing is remembered between recompositions, so the output
 * depends only on the arguments.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvevan.mobile.data.CastMember
import com.galvevan.mobile.data.tmdbImageUrl
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Riga orizzontale con le foto profilo degli attori principali (TMDB).
 */
@Composable
fun CastRow(
    cast: List<CastMember>,
    modifier: Modifier = Modifier,
    maxMembers: Int = 10
) {
    // An empty list draws nothing at all, not even the header or the bottom spacer.
    if (cast.isEmpty()) return

    // An ascending, stable sort precedes the cut, so orders 3, 0, 1 with maxMembers 2 show the
    // entries with order 0 and 1. maxMembers 0 leaves the header over an empty row, and a negative
    // value makes take throw.
    val displayCast = cast
        .sortedBy { it.order }
        .take(maxMembers)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Elenco",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 20.dp, bottom = 10.dp)
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Lazy list keys must be unique, so two members sharing an id among the displayed
            // entries would fail at runtime.
            items(displayCast, key = { it.id }) { member ->
                CastCard(member = member)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun CastCard(member: CastMember) {
    // A null result means no photo can be shown, which selects the initials branch below.
    val imageUrl = tmdbImageUrl(member.profilePath, "w185")

    Column(
        modifier = Modifier.width(76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The dark circular background shows behind the image while it loads, and behind the
        // initials when there is no URL.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0xFF1A1D22)),
            contentAlignment = Alignment.Center
        ) {
            // For example, the name " mario rossi" yields "MA" after trimming, and a blank name
            // yields empty text.
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = member.name,
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Placeholder con le prime due lettere del nome
                val initials = member.name
                    .trim()
                    .take(2)
                    .uppercase()
                Text(
                    text = initials,
                    color = KnSoftGray,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(Modifier.height(6.dp))

        // The 76dp column width plus the two-line limit keeps long names from widening the card.
        Text(
            text = member.name,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // A blank character skips this line entirely, so cards without a role are shorter than the
        // others.
        if (member.character.isNotBlank()) {
            Text(
                text = member.character,
                color = KnMutedGray,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
