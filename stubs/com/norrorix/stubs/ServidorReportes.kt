/*
 * Stand-in for the app's server: the reports (shared/server-api.md §U) of sales (/api/reporte-venta/...),
 * article movements (/api/movimientos-articulos/listado), sales by article
 * (/api/reporte-venta-articulos/consolidado) and the sales flow (/api/reporte_flujo_ventas/), on
 * ServidorNorrorix's state: they read Datos.ventas and Datos.movimientos. Voiding a sale restores its
 * stock through moverExistencia (motivo anulacion).
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.Ruta

/** When and by whom a sale was voided. */
internal class Anulacion(val en: String, val por: String)

internal class EstadoReportes {
    val anulaciones = mutableMapOf<Int, Anulacion>()
}

internal val ServidorNorrorix.reportes: EstadoReportes get() = datos.area("reportes") { EstadoReportes() }

internal fun ServidorNorrorix.anulacionDe(ventaId: Int): Anulacion? = reportes.anulaciones[ventaId]

internal fun ServidorNorrorix.rutasReportes(): List<Ruta> = listOf(
)
