/*
 * Fetches one window of the server's event stream over HTTP and turns the text body into a batch
 * of typed events plus a cursor. `escuchar` builds the URL from the requested types and the
 * optional cursor, runs the blocking call on the IO dispatcher, and hands the body to
 * `interpretar`. `interpretar` walks the body line by line: `id:` lines move the cursor and
 * `data:` lines go through `abrirSobre`, which builds an `Evento` and fills its nested states only
 * for matching types or reasons. The returned cursor is either the last readable id in the body or
 * the one passed in.
 */
package com.norrorix.app.core.network

import com.norrorix.app.core.avisos.ArticuloAvisado
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente del stream de eventos del servidor (GET /api/eventos/stream).
 * Cada llamada pide una ventana a partir del cursor, la interpreta y termina.
 */
object EventosApi {

    /**
     * `cursor` is the last numeric id in the body, or the caller's cursor when the body has none,
     * so it is null only when both are missing.
     */
    data class Tanda(val eventos: List<Evento>, val cursor: Long?)

    data class Evento(
        val tipo: String,
        val razon: String?,
        val mesaId: Int?,
        val domicilioId: Int?,
        val cuentaId: Int?,
        val ventaId: Int?,
        val origenClientId: String?,
        val estado: EstadoDeMesa?,
        val articulo: EstadoDeArticulo?,
        val pedidoCarta: EstadoPedidoCarta?
    )

    /** Resumen de un pedido de la carta, tomado de la carga (solo en `pedido_carta_recibido`). */
    data class EstadoPedidoCarta(
        val numero: Int,
        val clienteNombre: String,
        val total: Double,
        val porVerificar: Boolean,
        val articulos: List<ArticuloAvisado>
    )

    /**
     * Estado minimo de un articulo del catalogo que llega en la carga de un
     * evento `articulos_changed` (comparte el mismo sobre que las mesas).
     */
    data class EstadoDeArticulo(
        val id: Int,
        val nombre: String,
        val precioVenta: Double,
        val vendible: Boolean
    )

    /** Estado minimo de una mesa que llega en la carga de un evento `mesa_changed`. */
    data class EstadoDeMesa(
        val articulosTotal: Int,
        val total: Double,
        val clienteNombre: String?
    )

    /**
     * This is the only exception type `escuchar` lets out.
     */
    class ApiException(message: String) : Exception(message)

    /** Pide una ventana del stream y la devuelve ya parseada. */
    suspend fun escuchar(tipos: List<String>, cursor: Long?): Tanda = withContext(Dispatchers.IO) {
        /**
         * The types are joined with commas, so an empty list sends an empty `tipos` value; the
         * `cursor` parameter is left out entirely when it is null.
         */
        val url = FiushHttpClient.urlCompleta("/api/eventos/stream").toHttpUrl()
            .newBuilder()
            .addQueryParameter("tipos", tipos.joinToString(","))
            .apply { cursor?.let { addQueryParameter("cursor", it.toString()) } }
            .build()

        val request = Request.Builder().url(url).get().build()
        /**
         * Any failure from the call or from reading the body becomes one generic `ApiException`,
         * except the status error thrown inside, which is rethrown unchanged so its code stays in
         * the message.
         */
        val cuerpo = try {
            val response = FiushHttpClient.obtenerClienteEventos().newCall(request).execute()
            // `use` closes the response even when the status check throws.
            response.use { respuesta ->
                if (!respuesta.isSuccessful) {
                    throw ApiException("El stream de eventos respondio ${respuesta.code}.")
                }
                // A missing body becomes an empty string, which parses to no events and leaves the
                // cursor unchanged.
                respuesta.body?.string().orEmpty()
            }
        } catch (error: Exception) {
            if (error is ApiException) throw error
            throw ApiException("No se pudo escuchar el stream de eventos.")
        }
        interpretar(cuerpo, cursor)
    }

    /**
     * Parsea el cuerpo crudo (lineas `id: N` y `data: {json}`). Un sobre que no
     * parsea se ignora sin caerse.
     */
    internal fun interpretar(cuerpo: String, cursorPrevio: Long?): Tanda {
        val eventos = mutableListOf<Evento>()
        var cursor = cursorPrevio
        // Lines are read in order, so the last valid id wins: `id: 42` sets 42, and a later `id:
        // x` keeps 42.
        cuerpo.lineSequence().forEach { linea ->
            when {
                linea.startsWith("id:") ->
                    cursor = linea.removePrefix("id:").trim().toLongOrNull() ?: cursor
                linea.startsWith("data:") -> {
                    // Malformed JSON, or any exception while reading the envelope, drops only that
                    // line; other line kinds, such as blanks, are ignored.
                    runCatching { abrirSobre(JSONObject(linea.removePrefix("data:").trim())) }
                        .getOrNull()
                        ?.let(eventos::add)
                }
            }
        }
        return Tanda(eventos = eventos, cursor = cursor)
    }

    private fun abrirSobre(sobre: JSONObject): Evento? {
        // A missing or empty `event_type` makes the whole function return null, so the envelope is
        // skipped.
        val tipo = sobre.optString("event_type").ifEmpty { return null }
        val carga = sobre.optJSONObject("payload")

        // Returns null when the payload, the key or its value is absent or JSON null; a
        // non-numeric value yields 0 from `optInt`.
        fun int(clave: String): Int? =
            carga?.takeIf { it.has(clave) && !it.isNull(clave) }?.optInt(clave)

        return Evento(
            tipo = tipo,
            razon = carga?.optString("reason")?.ifEmpty { null },
            mesaId = int("mesa_id"),
            domicilioId = int("domicilio_id"),
            cuentaId = int("cuenta_id"),
            ventaId = int("venta_id"),
            origenClientId = carga?.optString("origen_client_id")?.ifEmpty { null },
            estado = if (tipo == TIPO_MESAS && carga != null) {
                carga.optJSONObject("estado")?.let(::leerEstado)
            } else {
                null
            },
            articulo = if (tipo == TIPO_ARTICULOS && carga != null) {
                carga.optJSONObject("estado")?.let(::leerArticulo)
            } else {
                null
            },
            pedidoCarta = if (carga != null && carga.optString("reason") == RAZON_PEDIDO_CARTA) {
                leerPedidoCarta(carga)
            } else {
                null
            }
        )
    }

    /** Lee el resumen del pedido anunciado desde la carga. */
    private fun leerPedidoCarta(carga: JSONObject): EstadoPedidoCarta {
        val lista = carga.optJSONArray("articulos")
        return EstadoPedidoCarta(
            numero = carga.optInt("numero", 0),
            clienteNombre = carga.optString("cliente_nombre"),
            total = carga.optDouble("total", 0.0),
            porVerificar = carga.optBoolean("por_verificar", false),
            articulos = (0 until (lista?.length() ?: 0)).mapNotNull { indice ->
                val item = lista?.optJSONObject(indice) ?: return@mapNotNull null
                val nombre = item.optString("nombre")
                if (nombre.isBlank()) null
                else ArticuloAvisado(nombre = nombre, cantidad = item.optInt("cantidad", 1))
            }
        )
    }

    private fun leerArticulo(estado: JSONObject): EstadoDeArticulo? {
        val id = estado.optInt("id", 0)
        // A missing or non-positive id leaves `articulo` null in the event.
        if (id <= 0) return null
        return EstadoDeArticulo(
            id = id,
            nombre = estado.optString("nombre"),
            precioVenta = estado.optDouble("precio_venta", 0.0),
            vendible = estado.optBoolean("vendible", false)
        )
    }

    private fun leerEstado(estado: JSONObject): EstadoDeMesa {
        return EstadoDeMesa(
            articulosTotal = estado.optInt("articulos_total", 0),
            total = estado.optDouble("total", 0.0),
            clienteNombre = estado.optString("cliente_nombre").ifEmpty { null }
        )
    }

    /**
     * The `TIPO_` values are compared with `event_type`, and the `RAZON_` values with the payload
     * `reason`; within this object, only `TIPO_MESAS`, `TIPO_ARTICULOS` and `RAZON_PEDIDO_CARTA`
     * affect parsing.
     */
    const val TIPO_COMANDAS = "comandas_changed"
    const val TIPO_ENTREGAS = "entregas_changed"
    const val TIPO_MESAS = "mesa_changed"
    const val TIPO_DOMICILIOS = "domicilios_changed"
    const val TIPO_CAJA_RAPIDA = "caja_rapida_changed"
    const val TIPO_ARTICULOS = "articulos_changed"
    const val RAZON_COBRADO = "domicilio_cobrado"
    const val RAZON_A_COCINA = "domicilio_a_cocina"
    const val RAZON_ELIMINADO = "domicilio_eliminado"
    const val RAZON_PEDIDO_CARTA = "pedido_carta_recibido"
}
