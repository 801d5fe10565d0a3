/*
 * Defines the Home category filter and a row of pill chips that chooses one value. The chip row
 * keeps no state: it draws from the selected value it is given and reports taps through
 * onSelected, so the caller owns and stores the choice.
 */
package com.galvevan.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Filtro de categoría del Inicio; HomeTab decide qué ítems pasa cada uno. */
enum class HomeCategoryFilter(val label: String) {
    /**
     * The label is the Spanish text on the chip, and entry order sets the chip order.
     */
    All("Todo"),
    Series("Series"),
    Movies("Películas"),
}

/** Una píldora por filtro, en el orden del enum; la elegida va en blanco. */
@Composable
fun HomeCategoryChips(
    selected: HomeCategoryFilter,
    onSelected: (HomeCategoryFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (filter in HomeCategoryFilter.entries) {
            // Only one chip is selected at a time because selected is a single enum value; the
            // selected chip inverts to a white pill with black text.
            val isSelected = filter == selected
            // RoundedCornerShape(50) means corners of 50 percent, which gives a full pill. Clip
            // comes before background and clickable, so the fill and the ripple follow the rounded
            // shape. Padding comes after clickable, so the whole pill is the tap target.
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (isSelected) Color.White else Color.Black.copy(alpha = 0.4f))
                    .clickable { onSelected(filter) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Text(
                    filter.label,
                    color = if (isSelected) Color.Black else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
