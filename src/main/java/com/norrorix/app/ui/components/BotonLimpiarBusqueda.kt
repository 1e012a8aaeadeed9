/*
 * Composable callable object that shows a clear icon only while the shared search text is
 * non-empty; tapping it empties that text.
 */
package com.norrorix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class BotonLimpiarBusqueda(private val textoBusqueda: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (textoBusqueda.value.isNotEmpty()) {
            // The remembered lambda stays the same across recompositions, and emptying the text
            // makes the check above false, so the button disappears.
            IconButton(onClick = remember { { textoBusqueda.value = "" } }) {
                Icon(Icons.Default.Clear, contentDescription = "Borrar busqueda")
            }
        }
    }
}
