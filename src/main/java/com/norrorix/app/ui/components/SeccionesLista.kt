/*
 * Fills a lazy list with one accordion per filtered section and tracks the single open section in
 * shared state.
 */
package com.norrorix.app.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

class SeccionesLista(private val seccionesFiltradas: List<SeccionOpciones>, private val busquedaNormalizada: String, private val onSeleccionarItem: (String?, String) -> Unit, private val seccionAbierta: MutableState<String?>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items are keyed by title. Tapping a header stores its title, or null if it was already
        // open, so A then A leaves none open and A then B leaves B.
        lazyColumn.items(seccionesFiltradas, key = { it.titulo }) { opciones ->
            // While searching every section is shown expanded; otherwise only the open one
            SeccionAcordeon(opciones, busquedaNormalizada.isNotEmpty() || seccionAbierta.value == opciones.titulo, { seccionAbierta.value = if (seccionAbierta.value == opciones.titulo) null else opciones.titulo }, onSeleccionarItem)
        }
    }
}
