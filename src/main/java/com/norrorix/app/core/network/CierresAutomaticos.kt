package com.norrorix.app.core.network

/** Cierres automáticos de un negocio. */
data class CierresAutomaticos(
    val negocio: String,
    val cierres: List<CierreAutomatico>
)
