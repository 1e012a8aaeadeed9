/*
 * Builds the HTML and Excel versions of the article-movement report from a list of movements and
 * the filter parameters that produced it. Each movement becomes one row map keyed by column key,
 * with its type label, sign and reference worked out by the private helpers above the builder. The
 * quantity and amount totals feed a summary block, and the non-null filters become the report's
 * parameter list. Both outputs share the same rows and summary.
 */
package com.norrorix.app.feature.movimientos_articulos

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

/**
 * An unrecognised, blank or null type fails in valueOf, and runCatching turns that failure into
 * AJUSTE; input is trimmed and upper-cased first, so " venta " is looked up as "VENTA".
 */
private fun tipoMovimiento(m: MovimientoArticulo) =
    runCatching { TipoMovimiento.valueOf((m.tipoMovimiento ?: "").trim().uppercase()) }
        .getOrDefault(TipoMovimiento.AJUSTE)

/**
 * Gives -1 for outgoing types, 1 for incoming types and 0 for anything else, including null. It
 * matches raw strings rather than the enum, so a type that is shown as AJUSTE can still get sign
 * 0.
 */
private fun signoMovimiento(m: MovimientoArticulo): Int {
    val tipo = m.tipoMovimiento?.trim()?.uppercase().orEmpty()
    return when {
        tipo in setOf("SALIDA", "VENTA", "DEVOLUCION_PROVEEDOR") -> -1
        tipo in setOf("ENTRADA", "COMPRA", "AJUSTE_POSITIVO", "INVENTARIO_INICIAL", "RECEPCION_TRASPASO") -> 1
        else -> 0
    }
}

/**
 * Takes the first non-null of reception id, transfer id, invoice number and source document, then
 * falls back to docReferencia. A movement with both ids shows only the reception.
 */
private fun referenciaMovimiento(m: MovimientoArticulo): String =
    m.recepcionId?.let { "Recepción #$it" }
        ?: m.traspasoId?.let { "Traspaso #$it" }
        ?: m.numeroFactura
        ?: m.documentoOrigen
        ?: docReferencia(m)

private fun buildReports(
    movimientos: List<MovimientoArticulo>,
    params: MovimientosArticulosParams,
    context: Context,
): MovimientoArticuloReports {
    val columns = listOf(
        ReportColumn("fecha", "Fecha", 1.1f, ReportAlign.CENTER, monospace = true),
        ReportColumn("tipo", "Tipo", 1.0f, ReportAlign.LEFT),
        ReportColumn("ref", "Referencia", 1.1f, ReportAlign.LEFT, monospace = true),
        ReportColumn("cant", "Cantidad", 0.8f, ReportAlign.RIGHT, color = ReportColumnColor.AUTO),
        ReportColumn("antes", "Anterior", 0.7f, ReportAlign.RIGHT, monospace = true),
        ReportColumn("despues", "Nueva", 0.7f, ReportAlign.RIGHT, monospace = true),
        ReportColumn("costo", "Costo", 0.9f, ReportAlign.RIGHT, monospace = true),
        ReportColumn("monto", "Monto", 0.9f, ReportAlign.RIGHT, monospace = true),
        ReportColumn("usuario", "Usuario", 1.3f, ReportAlign.LEFT),
        ReportColumn("notas", "Notas", 2f, ReportAlign.LEFT),
    )
    // The Excel columns keep only key, label and weight, so alignment, monospace and colour
    // settings reach only the HTML output.
    val excelColumns = columns.map { ReportColumn(it.key, it.label, it.weight) }

    // Raw quantities are summed without their sign, with null counted as 0: an outgoing 5 and an
    // incoming 3 give 8.
    val reporteCantidad = movimientos.sumOf { it.cantidad ?: 0.0 }
    // Each movement adds its inventory value after the movement, as shown in the Monto column,
    // with null counted as 0.
    val reporteMonto = movimientos.sumOf { it.valorInventarioDespues ?: 0.0 }
    // A null branch filter is shown as "Todas".
    val sucursal = params.sucursalId?.toString() ?: "Todas"
    val usuario = currentUserIdentifier(context)

    val rows = movimientos.map { mov ->
        val signo = signoMovimiento(mov)
        val cantidadTexto = formatCantidad(mov.cantidad)
        // The sign comes from signoMovimiento and goes before the formatted quantity: a VENTA of 5
        // gets "-", and an unknown type gets "±".
        val cantidadSigno = when (signo) {
            1 -> "+$cantidadTexto"; -1 -> "-$cantidadTexto"; else -> "±$cantidadTexto"
        }
        mapOf(
            "fecha" to formatFechaHora(mov.creadoEn),
            "tipo" to tipoMovimiento(mov).display,
            "ref" to referenciaMovimiento(mov),
            "cant" to cantidadSigno,
            "antes" to formatCantidad(mov.cantidadAnterior),
            "despues" to formatCantidad(mov.cantidadResultante),
            "costo" to formatMoney(mov.costoPromedioDespues) { fmt.format(it) },
            "monto" to formatMoney(mov.valorInventarioDespues) { fmt.format(it) },
            "usuario" to (mov.creadoPor ?: ""),
            "notas" to (mov.notas ?: ""),
        )
    }

    val resumen = listOf(
        SummaryItem("Total Registros", movimientos.size.toString(), SummaryStyle.NORMAL),
        SummaryItem("Cantidad Total", formatMoney(reporteCantidad) { fmt.format(it) }, SummaryStyle.NORMAL),
        SummaryItem("Monto Total", formatMoney(reporteMonto) { fmt.format(it) }, SummaryStyle.POSITIVE),
    )

    val html = buildHtmlReport(
        title = "Reporte de Movimientos de Artículos",
        companyName = context.getString(R.string.app_name),
        subtitle = mapOf("artículo:" to params.codigoArticulo?.takeIf { it.isNotBlank() }),
        parameters = buildList {
            params.operacionId?.let { add("Operación" to it.toString()) }
            params.tipoMovimiento?.let { add("Tipo" to it) }
            // Only one reference filter is listed, and reception wins over transfer, the same
            // order referenciaMovimiento uses.
            if (params.recepcionId != null) {
                add("Referencia" to "Recepción #${params.recepcionId}")
            } else if (params.traspasoId != null) {
                add("Referencia" to "Traspaso #${params.traspasoId}")
            }
            params.fechaDesde?.let { add("Fecha Desde" to it) }
            params.fechaHasta?.let { add("Fecha Hasta" to it) }
            // The branch is listed last in every report, even when no branch filter was set.
            add("Sucursal" to sucursal)
        },
        columns = columns,
        rows = rows,
        summaryStats = resumen,
        userIdentifier = usuario,
    )
    // This reuses the same row maps and summary as the HTML, so each row key must match a column
    // key in both reports.
    val excel = buildExcelReport("Movimientos de Artículos", "Movimientos_Articulos", excelColumns, rows, resumen)
    return MovimientoArticuloReports(html, excel)
}
