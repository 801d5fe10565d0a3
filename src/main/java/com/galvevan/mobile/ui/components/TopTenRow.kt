/*
 * Shows a titled, horizontally scrolling row of at most the first ten items of a section, each led
 * by a big outlined rank number. TopTenRow trims the list, builds a snapping LazyRow and pairs
 * each PosterCard with a BigRankNumber. BigRankNumber paints the digits twice on a Canvas: a black
 * fill, then a white outline on top.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem

/**
 * TOP 10 가로 스크롤 행.
 * 순위는 스트로크(외곽선) 텍스트 숫자로 표시.
 *
 * @param onItemClick 포스터 카드 클릭 시 호출
 */
@Composable
fun TopTenRow(
    section: HomeSection,
    onItemClick: (MediaItem) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The list state is created before the empty check and is shared with the snap fling, so
    // flings settle on item edges.
    val listState = rememberLazyListState()
    val flingBehavior = rememberSnapFlingBehavior(listState)
    // Fewer than ten items simply gives fewer ranks, e.g. seven items give ranks 1 to 7.
    val items = section.items.take(10)
    // An empty section renders nothing at all, not even the title or the bottom spacer.
    if (items.isEmpty()) return

    val titleColor = Color.White

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = section.title,
            color = titleColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, bottom = 8.dp)
        )
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            flingBehavior = flingBehavior,
            horizontalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Ids must be unique among the first ten items, because lazy lists reject duplicate
            // keys.
            itemsIndexed(
                items,
                key = { _, item -> item.id }
            ) { index, item ->
                val rank = index + 1
                // Bottom alignment makes the foot of the 150dp rank box line up with the foot of
                // the poster.
                Row(verticalAlignment = Alignment.Bottom) {
                    BigRankNumber(rank = rank)
                    Spacer(Modifier.width(4.dp))
                    PosterCard(
                        item = item,
                        width = 100.dp,
                        onClick = onItemClick
                    )
                    // Items are spaced 0dp apart, so this trailing 4dp is the only gap between one
                    // poster and the next rank.
                    Spacer(Modifier.width(4.dp))
                }
            }
        }
        Spacer(Modifier.height(22.dp))
    }
}

@Composable
private fun BigRankNumber(rank: Int) {
    // 검정 채움 + 흰색 테두리
    val textMeasurer = rememberTextMeasurer()
    val text = rank.toString()
    val fillStyle = TextStyle(
        color = Color.Black,
        fontSize = 130.sp,
        fontWeight = FontWeight.Black
    )
    val strokeStyle = TextStyle(
        color = Color.White,
        fontSize = 130.sp,
        fontWeight = FontWeight.Black
    )
    // Rank 10 has two digits, so its box gets 106dp instead of 76dp to avoid clipping.
    Box(
        modifier = Modifier
            .width(if (rank == 10) 106.dp else 76.dp)
            .height(150.dp),
        contentAlignment = Alignment.BottomStart
    ) {
        Canvas(modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
        ) {
            // 하단 정렬(bottom align)
            val fillResult = textMeasurer.measure(text, fillStyle)
            // Both layouts share size and weight and differ only in color, so the outline lines up
            // with the fill.
            val strokeResult = textMeasurer.measure(text, strokeStyle)
            // With a 450px canvas and a 200px text layout, textHeight is 180 and textTop is 270,
            // so the layout's lowest 20px falls below the canvas.
            val textHeight = fillResult.size.height * 0.9f
            val baseleft = 0f
            val textTop = size.height - textHeight

            // 뒤(background) 숫자 (검정 채움)
            drawText(
                textLayoutResult = fillResult,
                topLeft = Offset(baseleft, textTop)
            )
            // 앞(foreground) 숫자 (흰색 테두리) -- stroke를 스타일로 명시 지정
            val sw = 4f
            // Drawn after the fill and 2px to its right, this 4px white stroke overrides the style
            // color.
            drawText(
                textLayoutResult = strokeResult,
                topLeft = Offset(baseleft + 2f, textTop),
                color = Color.White,
                drawStyle = Stroke(width = sw)
            )
        }
    }
}
