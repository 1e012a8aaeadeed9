package com.norrorix.app.core.network

// Modelo de piso que agrupa varias mesas.
data class Piso(
    val id: Int,
    val nombre: String,
    val orden: Int,
    val mesas: List<MesaResumen>,
)
