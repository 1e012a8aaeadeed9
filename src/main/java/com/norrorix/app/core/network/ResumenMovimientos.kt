/*
 * Bundles four integer counts of movements into one immutable value.
 */
package com.norrorix.app.core.network

/**
 * As a data class, equality and copy cover all four counts.
 */
data class ResumenMovimientos(
    val total: Int,
    val articulos: Int,
    val entradas: Int,
    val salidas: Int
)
