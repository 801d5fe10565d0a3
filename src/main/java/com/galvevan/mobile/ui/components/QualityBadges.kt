/*
 * Turns a MediaItem's height, dynamic-range flags, audio channel count and audio codec into short
 * text labels, then draws each label as a small translucent rounded chip in a horizontal row.
 * Labels are always built in the same order: resolution, dynamic range, channel layout, then
 * codec.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.data.MediaItem

@Composable
fun QualityBadges(item: MediaItem, modifier: Modifier = Modifier) {
    val badges = buildList {
        // Resolution
        val h = item.height ?: 0
        // Thresholds are checked from highest down, so at most one resolution label is added;
        // height 1080 fails 2000 and passes 1000, giving "Full HD", while a null height or one
        // below 700 adds none.
        when {
            h >= 2000 -> add("4K")
            h >= 1000 -> add("Full HD")
            h >= 700 -> add("HD")
        }

        // Dynamic range — single label
        when {
            // Dolby Vision takes priority over isHdr, so at most one dynamic-range label appears.
            item.isDolbyVision -> add("Dolby Vision")
            item.isHdr -> {
                val fmt = item.hdrFormat?.trim().orEmpty()
                when {
                    // Matching ignores case, and a blank or unrecognised format falls back to
                    // plain "HDR".
                    fmt.contains("HDR10+", true) -> add("HDR10+")
                    fmt.contains("HLG", true) -> add("HLG")
                    else -> add("HDR")
                }
            }
        }

        // Audio — channel layout
        val channels = item.audioChannels ?: 0
        when {
            // Eight or more channels give "7.1", six or seven give "5.1", and a null count is
            // treated as zero.
            channels >= 8 -> add("7.1")
            channels >= 6 -> add("5.1")
        }

        // Audio codec hint, only when no channel layout badge was added
        val codec = item.audioCodec?.uppercase().orEmpty()
        when {
            // EAC3 and DDP match anywhere in the uppercased codec name, but AC3 only as the whole
            // name.
            codec.contains("EAC3") || codec.contains("DDP") || codec == "AC3" -> {
                // contains checks the list being built, so "Dolby Digital" only appears when no
                // channel-layout badge was added.
                if (!contains("5.1") && !contains("7.1")) add("Dolby Digital")
            }
            else -> Unit
        }
    }
    // Returning here emits nothing at all, not even an empty Row carrying the caller's modifier.
    if (badges.isEmpty()) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        badges.forEach { Chip(it) }
    }
}

@Composable
private fun Chip(label: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(Color.White.copy(alpha = 0.14f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.4.sp,
        )
    }
}
