/*
 * Gives index-based item content for a lazy list of recipe rows. Each index renders FilaRecetaUi
 * for that row, with the shared viewModel and focus map.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class FilaRecetaItem(
    private val items: List<FilaReceta>,
    private val viewModel: CrearRecetasViewModel,
    private val focos: MutableMap<Int, FocusRequester>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The item scope is unused. Every rendered row receives the same focos map.
        FilaRecetaUi(items[index], viewModel, focos)
    }
}
