/*
 * A payment method with a numeric id, a name and a slug.
 */
package com.norrorix.app.core.network

data class MetodoPago(
    val id: Int,
    val nombre: String,
    val slug: String,
)
