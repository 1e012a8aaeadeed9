/*
 * Holds fixed pieces of UI, each stored once as a composable lambda, that draw either one
 * localized string as Text or one icon with a localized content description. Lambdas with a
 * RowScope receiver can only go into slots typed RowScope.() -> Unit, such as Material3 button
 * content. The plain () -> Unit lambdas suit title and icon slots. Each string is looked up
 * through stringResource when the lambda composes, so the text follows the current locale and
 * configuration.
 */
package com.norrorix.app.feature.roles_eventos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

/**
 * Contenidos composables fijos (textos e iconos) que usa la pantalla de roles y eventos.
 */
object ComposableSingletonsRolesEventosScreenKt {

    /**
     * With one line and Ellipsis, a long translated title is cut short with an ellipsis and does
     * not wrap into a taller bar.
     */
    internal val tituloRolesEventos: @Composable () -> Unit = {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.re_titulo),
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts. Its description comes from
     * detalle_mesa_volver_aria, so editing that resource also changes what screen readers announce
     * here.
     */
    internal val iconoVolver: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.detalle_mesa_volver_aria),
        )
    }

    /**
     * Both tab labels use SemiBold, so changing the weight on only one makes the tabs look
     * unequal.
     */
    internal val textoPestanaRoles: @Composable () -> Unit = {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.re_tab_roles),
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        )
    }

    internal val textoPestanaPersonas: @Composable () -> Unit = {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.re_tab_personas),
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
        )
    }

    /**
     * These lambdas cannot be passed where a plain () -> Unit is expected, because the RowScope
     * receiver is part of their type.
     */
    internal val textoEntendido: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.comun_entendido))
    }

    /**
     * A fixed 12.sp overrides the size from the surrounding text style but still scales with the
     * user's font-size setting.
     */
    internal val textoCrearRol: @Composable RowScope.() -> Unit = {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.re_crear_rol),
            fontSize = 12.sp,
        )
    }

    internal val textoGuardarRol: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.re_guardar_rol))
    }

    internal val textoEliminarRol: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.re_eliminar_rol))
    }

    internal val textoSiDescartar: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.re_descartar_si))
    }

    internal val textoCancelarDescartar: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.comun_cancelar))
    }

    /**
     * Dialog titles use Bold, one step heavier than the SemiBold tab labels.
     */
    internal val tituloDescartarCambios: @Composable () -> Unit = {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.re_descartar_titulo),
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        )
    }

    internal val textoSiEliminar: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.re_eliminar_si))
    }

    /**
     * Same text as textoCancelarDescartar but a separate value, so changing one leaves the other untouched.
     */
    internal val textoCancelarEliminar: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.comun_cancelar))
    }

    internal val tituloEliminarRol: @Composable () -> Unit = {
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.re_eliminar_titulo),
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        )
    }

    internal val textoQuitarExcepciones: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.re_quitar_excepciones))
    }

    /**
     * The close icon's description comes from reporte_venta_modal_cerrar, so this label changes
     * whenever that resource does.
     */
    internal val iconoCerrar: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = androidx.compose.ui.res.stringResource(R.string.reporte_venta_modal_cerrar),
        )
    }

    internal val textoReintentar: @Composable RowScope.() -> Unit = {
        Text(text = androidx.compose.ui.res.stringResource(R.string.comun_reintentar))
    }
}
