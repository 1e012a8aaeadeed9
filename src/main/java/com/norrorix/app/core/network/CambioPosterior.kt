/*
 * Typed change on a document id, with nullable annulment fields and a numeric effect.
 */
package com.norrorix.app.core.network

data class CambioPosterior(
    val tipo: String,
    val documentoId: Int,
    val anuladaEn: String?,
    val anuladaPor: String?,
    val motivo: String?,
    val efecto: Double,
)
