package com.norrorix.app.feature.reporte_venta_articulos

/**
 * A singleton object, so every default use shares one instance.
 */
internal object ReporteVentaArticulosScreenVacio : (Int) -> Unit {
    // Callback por defecto: no hace nada.
    override fun invoke(valor: Int) {}
}
