/*
 * Holds reusable composable lambdas for the people report screen: a title, back and close icons,
 * and an edit button label, each reading localized text through stringResource. Top-level values
 * are created once, so every caller gets the same lambda instance.
 */
package com.norrorix.app.feature.reporte_personas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.norrorix.app.R

/**
 * One line with an ellipsis keeps a long translated title from wrapping.
 */
internal val tituloReportePersonas: @Composable () -> Unit = {
    Text(
        stringResource(R.string.rp_titulo),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts.
 */
internal val iconoVolver: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.detalle_mesa_volver_aria),
    )
}

internal val iconoCerrar: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.reporte_venta_modal_cerrar),
    )
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
internal val textoEditar: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ap_editar_boton))
}
