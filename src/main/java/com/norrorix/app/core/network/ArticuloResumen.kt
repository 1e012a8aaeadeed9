package com.norrorix.app.core.network

// Un articulo del catalogo de productos
data class ArticuloResumen(val id: Int, val nombre: String, val precioVenta: Double)
