/*
 * Renders the confirm button label inside the button's RowScope.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BotonConfirmarTexto(private val viewModel: DetalleDomicilioViewModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // When viewModel.confirmando is true the label shows the sending text, otherwise the
        // confirm prompt.
        Text(if (viewModel.confirmando) "Enviando a cocina…" else "Confirmar y mandar a cocina")
    }
}
