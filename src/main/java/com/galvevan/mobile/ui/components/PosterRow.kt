/*
 * Renders one home section as a titled row of poster cards that scrolls sideways and snaps to a
 * card when flung. Each card gets either a progress fraction, when the section id is "continue",
 * or a new flag, but never both. Clicks and long presses go straight to the caller's callbacks.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem
import java.util.Calendar

@Composable
fun PosterRow(
    section: HomeSection,
    onItemClick: (MediaItem) -> Unit = {},
    onItemLongPress: ((MediaItem) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val flingBehavior = rememberSnapFlingBehavior(listState)
    // Read once and kept for as long as this composable stays composed, so a row left on screen
    // past New Year still compares against the old year.
    val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    // Continue Watching shows a progress bar; other sections show NEW badge
    val isContinueSection = section.id == "continue"
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            section.title,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
        )

        // The lambda is rebuilt only when one of these keys changes, so a new callback instance
        // from the caller also rebuilds it.
        val itemsContent: LazyListScope.() -> Unit = remember(section, isContinueSection, onItemClick, onItemLongPress) {
            {
                items(
                    count = section.items.size,
                    key = { section.items[it].id },
                    contentType = { null },
                ) { index ->
                    val item = section.items[index]
                    // With a year of "2023" and a current year of 2024, the year check fails, so
                    // the card shows the badge only if the item is recently added. A null or
                    // non-numeric year becomes 0 and never counts as new.
                    val isNew = !isContinueSection && (item.isRecentlyAdded || (item.year?.toIntOrNull() ?: 0) >= currentYear)
                    val progress = if (isContinueSection) item.progressFraction else null
                    PosterCard(item, progress = progress, isNew = isNew, onClick = onItemClick, onLongClick = onItemLongPress)
                }
            }
        }

        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            flingBehavior = flingBehavior,
            content = itemsContent,
        )
        // Fixed gap below the row before the next section.
        Spacer(modifier = Modifier.height(22.dp))
    }
}
