/*
 * Supplies the body of a dropdown as a composable ColumnScope lambda, with one item per entry in
 * viewModel.metodos, labelled with its nombre. The item whose slug equals viewModel.metodo is
 * drawn bold in the primary color. A click stores that item's slug in viewModel.metodo and sets
 * metodoAbierto to false.
 */
package com.norrorix.app.feature.gastos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norrorix.app.core.network.MetodoPago

class FormularioDropdownContent(
    private val viewModel: GastosViewModel,
    private val metodoAbierto: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val viewModel = viewModel
        val metodoAbierto = metodoAbierto
            viewModel.metodos.forEach { m: MetodoPago ->
                val sel = m.slug == viewModel.metodo
                DropdownMenuItem(
                    text = {
                        Text(
                            m.nombre,
                            color = if (sel) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, fontSize = 13.sp
                        )
                    },
                    onClick = {
                        viewModel.metodo = m.slug
                        metodoAbierto.value = false
                    }
                )
            }
    }
}
