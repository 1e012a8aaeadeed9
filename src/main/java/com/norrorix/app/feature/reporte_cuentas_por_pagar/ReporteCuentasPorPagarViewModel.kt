package com.norrorix.app.feature.reporte_cuentas_por_pagar

import com.norrorix.app.core.network.CuentaPorPagar

/** Clave NORMALIZADA de proveedor (mayúsculas + espacios colapsados). */
private fun claveProveedor(c: CuentaPorPagar): String =
    c.proveedorNombre?.trim()?.uppercase()?.replace(Regex("\\s+"), " ").orEmpty()

/**
 * Agrupa por NOMBRE de proveedor (normalizado: mayúsculas + espacios colapsados): las cuentas
 * con el mismo proveedor se muestran como UNA fila expandible, con su total/pagado/saldo
 * acumulados.
 */
fun agruparPorProveedor(cuentas: List<CuentaPorPagar>): List<FilaCxp> {
    // Accounts with no provider name get the empty key, so they all fall into one shared group.
    val porClave = cuentas.groupBy { claveProveedor(it) }
    val vistos = LinkedHashSet<String>()
    return cuentas.mapNotNull { c ->
        val clave = claveProveedor(c)
        // Only the first account of each key emits a row, so groups keep the input order of their
        // first member.
        if (!vistos.add(clave)) return@mapNotNull null
        val grupo = porClave.getValue(clave)
        if (grupo.size <= 1) FilaCxp.Cuenta(grupo[0])
        else FilaCxp.Grupo(
            clave = clave,
            proveedor = c.proveedorNombre,
            cuentas = grupo.sortedByDescending { it.creadoEn ?: "" },
            creadoEn = grupo.mapNotNull { it.creadoEn }.maxOrNull(),
            total = grupo.sumOf { it.total },
            pagado = grupo.sumOf { it.pagado },
            saldo = grupo.sumOf { it.saldo },
            saldadaEn = grupo.mapNotNull { it.saldadaEn }.maxOrNull(),
        )
    }
}
