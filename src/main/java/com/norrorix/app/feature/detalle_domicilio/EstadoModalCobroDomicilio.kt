package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.PagoCobro
import com.norrorix.app.feature.detalle_mesa.FilaMonto
import com.norrorix.app.feature.detalle_mesa.repartirEnPartesIguales

/**
 * Estado del modal "Cobrar domicilio": un desglose de artículos ([subtotalArticulos], cobrable
 * parcial vía [pagos]) y un desglose de domicilio ([tarifa], cobrable parcial vía [pagosDomicilio]).
 *
 * Los montos de entrada llegan en moneda BASE; el modal trabaja en moneda DESTINO
 * ([Moneda.aDestino]) y [MontosCobroDomicilio.enBase] los vuelve a BASE.
 */
class EstadoModalCobroDomicilio(
    val domicilioId: Int,
    val numeroDomicilio: Int,
    val subtotalArticulosBase: Double,
    tarifaBase: Double,
    val clienteNombre: String,
    metodosIniciales: List<MetodoPago>,
    /** Pago registrado en la toma de la carta. */
    pagoDeLaCarta: PagoDeLaCarta? = null,
) {
    /** Subtotal de artículos en moneda DESTINO. */
    val subtotalArticulos = Moneda.aDestino(subtotalArticulosBase)

    /** Monto de la tarifa del domicilio en moneda DESTINO. */
    val tarifa = Moneda.aDestino(tarifaBase)

    var metodos by mutableStateOf(metodosIniciales)
        private set

    fun actualizarMetodos(nuevos: List<MetodoPago>) {
        // An empty list is ignored, so the current methods stay in place.
        if (nuevos.isNotEmpty()) metodos = nuevos
    }

    /**
     * "efectivo" is used when no method is available.
     */
    private val metodoInicial get() = metodos.firstOrNull()?.slug ?: "efectivo"

    /** Solo aplica la sugerencia si el método de la toma aún está activo; si no, el primero. */
    private val metodoDeArranque: String =
        pagoDeLaCarta?.metodo
            ?.takeIf { slug -> metodosIniciales.any { it.slug == slug } }
            ?: (metodosIniciales.firstOrNull()?.slug ?: "efectivo")

    /** Monto anunciado en la toma cuando fue un efectivo con vuelto (en DESTINO). */
    private val efectivoAnunciado: Double =
        pagoDeLaCarta
            ?.takeIf { it.anuncioEfectivo(subtotalArticulosBase + tarifaBase) }
            ?.let { Moneda.aDestino(it.efectivoRecibido) }
            ?: 0.0

    /**
     * Cash announced at order time turns auto sync off, so the announced amount is kept. Example
     * at rate 1: items 80, fee 20, cash 150 gives a first row of 130 and a change of 50.
     */
    var pagosAutoSync: Boolean = efectivoAnunciado <= 0.0
        private set
    var pagosDomicilioAutoSync: Boolean = true
        private set

    /** Pagos parciales de artículos. Arranca con una fila con el método resuelto. */
    val pagos: SnapshotStateList<FilaMonto> =
        mutableStateListOf(
            FilaMonto(
                metodoDeArranque,
                if (efectivoAnunciado > 0) (efectivoAnunciado - tarifa) else subtotalArticulos,
            ),
        )

    /** Pagos parciales del domicilio. Arranca con el método resuelto y el saldo de la tarifa. */
    val pagosDomicilio = mutableStateListOf<FilaMonto>()

    init {
        if (tarifa > 0) {
            pagosDomicilio.add(
                FilaMonto(
                    metodoDeArranque,
                    tarifa,
                ),
            )
        }
    }

    /** Descuento ingresado por el usuario (texto, en moneda DESTINO). */
    var descuentoTexto by mutableStateOf("")
        private set

    var enviando by mutableStateOf(false)

    /**
     * Tipo de factura a imprimir una vez que el POS confirme el registro, o null si el
     * cliente pidió guardar sin imprimir.
     */
    var tipoFacturaPendienteDeImprimir: String? by mutableStateOf(null)

    fun editarDescuento(texto: String) { descuentoTexto = Moneda.filtrarEntrada(texto) }

    fun agregarPago() { pagos.add(FilaMonto(metodoInicial, 0.0)) }
    fun quitarPago(fila: FilaMonto) { pagos.remove(fila) }
    fun editarMontoPago(fila: FilaMonto, texto: String) {
        // Any manual edit turns auto sync off for good, because nothing here turns it back on.
        pagosAutoSync = false
        fila.editar(texto)
    }

    fun agregarPagoDomicilio() {
        // The first fee row is prefilled with the whole fee, and each extra row starts at zero.
        pagosDomicilio.add(FilaMonto(metodoInicial, if (pagosDomicilio.isEmpty()) tarifa else 0.0))
    }
    fun quitarPagoDomicilio(fila: FilaMonto) { pagosDomicilio.remove(fila) }
    fun editarMontoPagoDomicilio(fila: FilaMonto, texto: String) {
        pagosDomicilioAutoSync = false
        fila.editar(texto)
    }

    /** Sincroniza automáticamente las filas parciales cuando el usuario nunca las editó. */
    fun sincronizar() {
        if (pagosAutoSync) {
            // A discount above the subtotal leaves zero to split, never a negative amount.
            repartirEnPartesIguales(pagos, (subtotalArticulos - descuento()).coerceAtLeast(0.0))
        }
        // Rows exist only when the fee is above zero, since the init block adds none otherwise.
        if (tarifa > 0 && pagosDomicilioAutoSync) {
            repartirEnPartesIguales(pagosDomicilio, tarifa)
        }
    }

    private fun descuento() = Moneda.leerNumero(descuentoTexto)

    /** Cálculo central a partir de las filas actuales. Montos en DESTINO. */
    fun montos(): MontosCobroDomicilio {
        // Runs first so that rows still on auto sync follow the current discount before totals are
        // read.
        sincronizar()
        val descuento = descuento()
        val cuentaArticulos = (subtotalArticulos - descuento).coerceAtLeast(0.0)
        // Rows that are empty or at zero are ignored for totals, payments and change.
        val articulosIngresados = pagos.toList().filter { it.monto > 0 }
        val domicilioIngresado = pagosDomicilio.toList().filter { it.monto > 0 }

        // El total incluye lo cobrado del domicilio, hasta la tarifa.
        val cuentaDomicilio =
            if (tarifa > 0) domicilioIngresado.sumOf { it.monto }.coerceAtMost(tarifa) else 0.0
        // Only the fee actually collected counts toward the total, capped at the fee. With a fee
        // of 20 and 15 entered, 15 is added.
        val total = cuentaArticulos + cuentaDomicilio

        val pagosArticulos = recortarAlTope(articulosIngresados, cuentaArticulos, esDomicilio = false)
        val pagosDomicilioCobrados =
            recortarAlTope(domicilioIngresado, tarifa, esDomicilio = true)

        val pagadoArticulos = pagosArticulos.sumOf { it.monto }
        val pagadoDomicilio = pagosDomicilioCobrados.sumOf { it.monto }
        val pagado = pagadoArticulos + pagadoDomicilio

        val ingresado =
            articulosIngresados.sumOf { it.monto } + domicilioIngresado.sumOf { it.monto }
        // Change comes from the raw entered amounts, before capping, so an excess in either
        // breakdown counts. Example: items owed 80 with 100 entered, plus fee 20 with 20 entered,
        // gives a change of 20.
        val vuelto = (ingresado - total).coerceAtLeast(0.0)

        return MontosCobroDomicilio(
            subtotalArticulos = subtotalArticulos,
            tarifa = tarifa,
            domicilioCobrado = cuentaDomicilio,
            descuento = descuento,
            pagado = pagado,
            totalACobrar = total,
            balance = total - pagado,
            pagos = pagosArticulos + pagosDomicilioCobrados,
            vuelto = vuelto,
        )
    }

    /** Recorta en orden hasta agotar [tope] y asigna el flag de domicilio a cada fila. */
    private fun recortarAlTope(
        filas: List<FilaMonto>,
        tope: Double,
        esDomicilio: Boolean,
    ): List<PagoCobro> {
        // Rows are applied in order until the cap runs out, and later rows are dropped. Example:
        // cap 50 with rows 30, 40, 10 gives 30 and 20.
        var saldo = tope
        return filas.mapNotNull { fila ->
            if (saldo <= 0) return@mapNotNull null
            val aplicado = minOf(fila.monto, saldo)
            saldo -= aplicado
            PagoCobro(fila.metodo, aplicado, esDomicilio, fila.moneda)
        }
    }
}
