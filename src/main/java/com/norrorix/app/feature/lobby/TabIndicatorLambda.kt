/*
 * Draws the highlight behind the active floor tab as a TabRow indicator. It takes the tab
 * positions the row measured, moves a box onto the tab at indiceSeleccionado, and fills it with a
 * tinted, bordered rounded rectangle. The index is fixed at construction and counts tabs in the
 * order they were emitted.
 */
package com.norrorix.app.feature.lobby

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Rectángulo que resalta la pestaña de piso activa.
 */
private class TabIndicatorLambda(private val indiceSeleccionado: Int) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // Sin pestaña para el índice actual no se dibuja indicador
        if (indiceSeleccionado < tabPositions.size) {
            // tabIndicatorOffset moves the box to the selected tab's left edge and sets its width
            // to that tab's width. The padding then insets it by 2dp at the sides and 4dp at top
            // and bottom, and fillMaxSize fills what remains. The 18% fill and 40% border
            // therefore sit just inside the tab.
            Box(
                with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[indiceSeleccionado]) }
                    .padding(horizontal = 2.dp, vertical = 4.dp)
                    .fillMaxSize()
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                        RoundedCornerShape(10.dp)
                    )
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                        RoundedCornerShape(10.dp)
                    )
            )
        }
    }
}
