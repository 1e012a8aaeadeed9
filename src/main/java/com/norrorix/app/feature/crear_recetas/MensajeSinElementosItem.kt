/*
 * Lazy list item shown for an empty list; the flag picks the products message when true and the
 * elaborated-items message when false.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

internal class MensajeSinElementosItem(private val esProductos: Boolean) {
    @Composable
    fun LazyItemScope.Content() {
        Mensaje(
            stringResource(if (esProductos) R.string.rb_sin_productos else R.string.rb_sin_elaborados)
        )
    }
}
