/*
 * Draws the selection indicator for a tab row as a rounded, translucent primary-tinted box with a
 * border, placed over the tab at position indice. The tab row supplies the measured tab positions,
 * and the box fills that tab's bounds minus a small inset.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class IndicadorPestana(
    private val indice: Int,
    private val primary: Color,
) : @Composable (List<TabPosition>) -> Unit {
    @Composable
    override fun invoke(tabPositions: List<TabPosition>) {
        // Skips drawing when indice is past the measured tabs, for example indice 3 with three
        // positions (0..2), instead of indexing out of range.
        if (indice < tabPositions.size) {
            // tabIndicatorOffset matches the box to the chosen tab's width and left edge, and the
            // padding then insets it by 2dp on the sides and 4dp at the top and bottom.
            Box(
                modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[indice]) }
                    .padding(horizontal = 2.dp, vertical = 4.dp)
                    .fillMaxSize()
                    .background(primary.copy(alpha = 0.18f), RoundedCornerShape(10.dp))
                    .border(1.dp, primary.copy(alpha = 0.4f), RoundedCornerShape(10.dp)),
            )
        }
    }
}
