/*
 * No-argument callback that reruns the ViewModel's query via cargar.
 */
package com.norrorix.app.feature.reporte_venta_articulos

internal class FiltrosRecargar(private val viewModel: ReporteVentaArticulosViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cargar()
    }
}
