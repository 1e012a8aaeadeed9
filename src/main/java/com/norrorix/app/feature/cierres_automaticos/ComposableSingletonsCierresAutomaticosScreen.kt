/*
 * Holds ready-made composable pieces for the automatic-closures screen: an app bar title, a back
 * icon, confirm and cancel labels and close icons. Each piece is a lambda stored once as an object
 * val, so every caller gets the same instance. Each reads its text from string resources while
 * composing, so it follows the current locale.
 */
package com.norrorix.app.feature.cierres_automaticos

import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close

object CierresAutomaticosPiezas {

    /**
     * Keeps the title to one line and ends it with an ellipsis, so a long translation cannot wrap
     * and make the bar taller.
     */
    internal val tituloAppBar: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(id = com.norrorix.app.R.string.cie_titulo),
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and accessibility services read its
     * description aloud.
     */
    internal val iconoVolver: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = androidx.compose.ui.res.stringResource(id = com.norrorix.app.R.string.detalle_mesa_volver_aria)
        )
    }

    /**
     * The RowScope receiver lets this fit row-shaped content slots such as a Material 3 Button's,
     * and the confirm label is the filter string.
     */
    internal val textoConfirmar: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.norrorix.app.R.string.cie_filtrar))
    }

    internal val textoCancelar: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(id = com.norrorix.app.R.string.comun_cancelar))
    }

    internal val iconoCerrar: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Close,
            contentDescription = androidx.compose.ui.res.stringResource(id = com.norrorix.app.R.string.reporte_venta_modal_cerrar)
        )
    }

    /**
     * Draws the same close icon, with the same description, as iconoCerrar.
     */
    internal val lambda_6: @androidx.compose.runtime.Composable () -> Unit = @androidx.compose.runtime.Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Close,
            contentDescription = androidx.compose.ui.res.stringResource(id = com.norrorix.app.R.string.reporte_venta_modal_cerrar)
        )
    }
}
