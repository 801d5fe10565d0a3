/*
 * Draws one entry of the live-TV category rail: the category name with its channel count. The
 * whole row is clickable and reports taps through `onClick`. The selected entry gets an
 * orange-tinted background, orange bold text and rounded corners. Unselected entries keep a
 * transparent background, medium-weight gray text and the same layout, so switching selection does
 * not shift the rail.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Una categoría del riel lateral de la TV en vivo: nombre y cantidad de canales. La elegida va
 * resaltada en naranja.
 */
@Composable
fun CategoryRailItem(
    name: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The modifier order matters. The outer padding comes before `clip`, which leaves a gap
    // between entries outside the highlight. `clip` comes before `background` and `clickable`, so
    // both the tint and the ripple are rounded. The inner padding comes last, so the touch area
    // includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) KnBrandOrange.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the name all the width left after the count. A long name is therefore
        // cut to one line with an ellipsis, while the count stays fully visible.
        Text(
            name,
            color = if (selected) KnBrandOrange else KnSoftGray,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // This gap keeps a truncated name from touching the count.
        Spacer(Modifier.width(6.dp))
        // The count is shown as a plain number with no separators or suffix, for example 42
        // becomes "42".
        Text(count.toString(), color = KnMutedGray, fontSize = 11.sp)
    }
}
