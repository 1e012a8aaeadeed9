package com.norrorix.app.feature.reporte_cuentas_por_cobrar

import com.norrorix.app.core.network.CuentaPorCobrar

/** Normaliza el nombre para comparar el "mismo cliente" (mayús. + espacios simples). */
private fun claveCliente(nombre: String): String =
    nombre.trim().uppercase().replace(Regex("\\s+"), " ")

/**
 * Agrupa las cuentas por cliente. Si el cliente tiene una sola
 * cuenta, queda sola; si tiene varias, se colapsan en un grupo que
 * conserva cada deuda por separado.
 */
fun agruparPorCliente(cuentas: List<CuentaPorCobrar>): List<FilaCuentas> {
    // Keys are normalized, so " ana  lopez" and "Ana Lopez" share the key "ANA LOPEZ".
    val porClave = cuentas.groupBy { claveCliente(it.cliente) }
    val yaAgregado = mutableSetOf<String>()
    val salida = mutableListOf<FilaCuentas>()
    // Walking the input list keeps rows in the order each client first appears.
    for (c in cuentas) {
        val clave = claveCliente(c.cliente)
        // add returns false for a key already seen, so a client's later accounts are skipped.
        if (!yaAgregado.add(clave)) continue
        // The key always exists because porClave was built from this same list.
        val grupo = porClave.getValue(clave)
        if (grupo.size == 1) {
            salida += FilaCuentas.Cuenta(grupo[0])
        } else {
            // Dates are compared as text; a null creadoEn sorts last because "" is the smallest
            // string.
            salida += FilaCuentas.Grupo(
                clave = clave,
                cliente = c.cliente,                       // nombre en su primera aparición
                cuentas = grupo.sortedByDescending { it.creadoEn ?: "" },
                creadoEn = grupo.mapNotNull { it.creadoEn }.maxOrNull(),
                total = grupo.sumOf { it.total },
                pagado = grupo.sumOf { it.pagado },
                saldo = grupo.sumOf { it.saldo },
                saldadaEn = grupo.mapNotNull { it.saldadaEn }.maxOrNull(),
            )
        }
    }
    return salida
}
