/*
 * Draws a centered placeholder for screens with nothing to show: a muted icon, a bold white title
 * and a gray hint stacked in one column.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray

/** Pantalla vacía centrada: ícono, título y una línea de ayuda. */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and fillMaxSize with Arrangement.Center then centers the
    // group in whatever space it gets; the 32.dp side padding keeps long text off the edges.
    Column(
        modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the title below carries the meaning.
        Icon(icon, contentDescription = null, tint = KnMutedGray, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(14.dp))
        // TextAlign.Center matters once the title wraps: the Column only centers the text block,
        // not each line inside it.
        Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = KnSoftGray, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
