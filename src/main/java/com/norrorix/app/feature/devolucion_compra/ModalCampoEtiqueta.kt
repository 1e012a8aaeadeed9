package com.norrorix.app.feature.devolucion_compra

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/** Etiqueta del campo del modal de la fila: cantidad o costo. */
internal class ModalCampoEtiqueta(private val esCantidad: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text(stringResource(if (esCantidad) R.string.co_cantidad else R.string.co_costo))
}
