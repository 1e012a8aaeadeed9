package com.norrorix.app.feature.detalle_mesa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.PagoCobro

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Estado observable del modal de cobro.
 * Mantiene la lista de métodos activos, la GRILLA DE PAGOS (aportes parciales) y el
 * cálculo del saldo/cambio.
 */
class EstadoModalCobro(
    val id: Int,
    val titulo: String,
    /** Subtotal de la cuenta, ya en MONEDA BASE (sin descuento). */
    val subtotalBase: Double,
    /** Cliente asociado al pedido. */
    val clienteNombre: String,
    /** Saldo a favor del cliente en base; se convierte a la moneda de cobro. */
    saldoFavorInicialBase: Double,
    metodosIniciales: List<MetodoPago>,
    /** Porcentaje de propina sugerida sobre el subtotal. */
    propinaSugeridaPct: Double,
) {
    var metodos by mutableStateOf(metodosIniciales)
        private set

    /** Subtotal convertido a la moneda de cobro (todos los cálculos usan esta). */
    val subtotal: Double = Moneda.aDestino(subtotalBase)

    /**
     * Kept in the charge currency, like every other amount here.
     */
    var saldoFavor by mutableStateOf(Moneda.aDestino(saldoFavorInicialBase))
        private set

    val propinaSugerida: Double =
        Moneda.redondearDestino(propinaSugeridaPct * subtotal / 100.0)

    /** Grilla de propina (como pagos): una fila por método de pago. */
    val propinas = mutableStateListOf(FilaMonto(metodoInicial, propinaSugerida))

    /** Mientras es true la propina sigue al total sugerido (auto-sync). */
    var propinasAutoSync = true
        private set

    /** Mientras es true, los pagos se re-reparten entre todas las filas para cubrir el total. */
    var pagosAutoSync = true
        private set

    /** Grilla de pagos: el primero entra ya pre-llenado con el total a cobrar. */
    val pagos = mutableStateListOf(
        FilaMonto(metodoInicial, max(0.0, subtotal + propinaSugerida - saldoFavor))
    )

    var descuentoTexto by mutableStateOf("")
        private set

    /** Bloquea confirmar al enviar, para evitar doble clic. */
    var enviando by mutableStateOf(false)

    var mensajeError by mutableStateOf<String?>(null)

    /** Tipo de factura pendiente de imprimir; null si no hay ninguna. */
    var tipoFacturaPendienteDeImprimir by mutableStateOf<String?>(null)

    /** Método sugerido por defecto (el primero de la lista). */
    private val metodoInicial: String
        get() = metodos.firstOrNull()?.slug ?: "efectivo"

    fun actualizarSaldoFavor(nuevoBase: Double) {
        saldoFavor = Moneda.aDestino(nuevoBase)
    }

    fun actualizarMetodos(nuevos: List<MetodoPago>) {
        // An empty list is ignored, so metodoInicial keeps naming a method from the list.
        if (nuevos.isNotEmpty()) metodos = nuevos
    }

    fun editarDescuento(texto: String) {
        descuentoTexto = Moneda.filtrarEntrada(texto)
    }

    // ---- Grilla de pagos ------------------------------------------------------

    /** Agrega un pago; la lista se re-reparte entre todos. */
    fun agregarPago() {
        // The row starts at 0 and gets its share on the next sincronizar, but only if
        // pagosAutoSync is still true.
        pagos.add(FilaMonto(metodoInicial, 0.0))
    }

    fun quitarPago(fila: FilaMonto) {
        pagos.remove(fila)
    }

    /** Editar un aporte a mano congela el auto-sync de pagos. */
    fun editarMontoPago(fila: FilaMonto, texto: String) {
        // The flag is cleared before the edit so later calls to sincronizar keep the typed value.
        // No code here sets it back to true.
        pagosAutoSync = false
        fila.editar(texto)
    }

    // ---- Grilla de propina (como pagos) ---------------------------------------

    /** Agrega una fila de propina; la lista se re-reparte entre todas. */
    fun agregarPropina() {
        propinas.add(FilaMonto(metodoInicial, 0.0))
    }

    /** Editar un aporte de propina a mano congela su auto-sync. */
    fun editarMontoPropina(fila: FilaMonto, texto: String) {
        // The flag is cleared before the edit so sincronizar stops overwriting the tip rows.
        propinasAutoSync = false
        fila.editar(texto)
    }

    fun quitarPropina(fila: FilaMonto) {
        propinas.remove(fila)
    }

    /** La cuenta va SIN propina: quita todas las filas de la grilla. */
    fun quitarTodaPropina() {
        // With no rows, the tip sum is 0, repartir returns early and propinaMetodo ends up null.
        propinas.clear()
    }

    /**
     * Auto-sync de las grillas: la propina se reparte según la sugerida y los pagos cubren
     * el total a cobrar. Editar a mano una grilla congela su propio auto-sync.
     */
    fun sincronizar() {
        // Tips are synced first because the payment target below uses the tip grid's sum.
        if (propinasAutoSync) repartirEnPartesIguales(propinas, propinaSugerida)
        if (pagosAutoSync) {
            val propina = propinas.sumOf { it.monto }
            // The grid only has to cover what the customer credit does not. The target is floored
            // at 0 when the credit exceeds the total.
            repartirEnPartesIguales(pagos, max(0.0, subtotal - descuento() + propina - saldoFavor))
        }
    }

    private fun descuento(): Double = Moneda.leerNumero(descuentoTexto)

    fun montos(): MontosCobro {
        // Runs sincronizar first, so reading the amounts can rewrite rows in both grids while
        // auto-sync is on.
        sincronizar()
        val descuento = descuento()
        val propina = propinas.sumOf { it.monto }
        // A discount larger than subtotal plus tip yields 0, never a negative total.
        val total = max(0.0, subtotal - descuento + propina)
        // Empty, zero and negative rows are dropped before clipping.
        val pagosValidos = pagos.filter { it.monto > 0.0 }
        // Rows are taken in grid order and the sum kept never exceeds total. For example, with a
        // total of 100 and rows of 60 and 70, the result is 60 and 40.
        val pagosRecortados = recortarAlTope(pagosValidos, total)
        val recibido = pagosRecortados.sumOf { it.monto }
        // El saldo a favor cubre lo que la grilla NO pagó (nunca el excedente).
        val saldoAplicado = max(0.0, min(saldoFavor, total - recibido))
        val pagado = recibido + saldoAplicado
        val balance = total - pagado
        // La propina se imputa al primer método con propina.
        val propinaMetodo = propinas.firstOrNull { it.monto > 0.0 }?.metodo
            .takeIf { propina > 0.0 }
        return MontosCobro(
            subtotal = subtotal,
            descuento = descuento,
            propina = propina,
            propinaMetodo = propinaMetodo,
            saldoAplicado = saldoAplicado,
            pagado = pagado,
            totalACobrar = total,
            balance = balance,
            pagos = pagosRecortados,
        )
    }

    /**
     * Recorta los aportes para que su suma no supere [tope]; las filas que ya no caben
     * se omiten.
     */
    private fun recortarAlTope(filas: List<FilaMonto>, tope: Double): List<PagoCobro> {
        var restante = tope
        val recortados = mutableListOf<PagoCobro>()
        for (fila in filas) {
            // Once the cap is reached, the remaining rows are omitted, not sent as zero.
            if (restante <= 0.0) break
            val monto = min(fila.monto, restante)
            restante -= monto
            recortados.add(PagoCobro(metodo = fila.metodo, monto = monto, moneda = fila.moneda))
        }
        return recortados
    }
}

/**
 * AUTO-SYNC: la lista rellena el [total] redondeado por PISO (nunca un centavo de
 * más en un método) y el último recibe el residuo. Una fila que ya cuadra con su parte
 * se deja quieta; las demás se reescriben.
 */
fun repartirEnPartesIguales(filas: List<FilaMonto>, total: Double) {
    if (filas.isEmpty()) return
    val factor = 10.0.pow(Moneda.decimales().toDouble())
    // Each share is floored to the currency's decimals. For example, with 2 decimals, 100 over 3
    // rows gives 33.33.
    val base = floor(total * factor / filas.size) / factor
    // The last row takes the remainder, so 100 over 3 rows gives 33.34 and the sum stays exact.
    val ultimo = Moneda.redondearDestino(total - base * (filas.size - 1))
    filas.forEachIndexed { indice, fila ->
        val esperado = if (indice == filas.lastIndex) ultimo else base
        // Rounded before comparing, so a row whose value only differs by a sub-unit float residue
        // keeps its text.
        if (Moneda.redondearDestino(fila.monto) != esperado) fila.escribir(esperado)
    }
}
