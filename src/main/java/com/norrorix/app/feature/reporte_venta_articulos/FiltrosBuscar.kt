package com.norrorix.app.feature.reporte_venta_articulos

// Pasa el texto escrito en el filtro al ViewModel.
internal class FiltrosBuscar(private val viewModel: ReporteVentaArticulosViewModel) : (String) -> Unit {
    override fun invoke(texto: String) {
        // Only stores the text; no query runs until cargar() is called.
        viewModel.buscar = texto
    }
}
