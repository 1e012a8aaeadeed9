/*
 * Holds a list of expenses with its overall total and cash total, both stored as given.
 */
package com.norrorix.app.core.network

data class ListaGastos(val gastos: List<Gasto>, val total: Double, val totalEfectivo: Double)
