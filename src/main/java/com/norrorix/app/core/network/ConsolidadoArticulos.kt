/*
 * Bundles an ArticuloVendido list and a TotalesArticulos object as one immutable value.
 */
package com.norrorix.app.core.network

data class ConsolidadoArticulos(
    val articulos: List<ArticuloVendido>,
    val totales: TotalesArticulos,
)
