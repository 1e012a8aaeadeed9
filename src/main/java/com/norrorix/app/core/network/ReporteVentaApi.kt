/*
 * Wraps the sales-report HTTP endpoints: listing sales, the detail of one sale, its delivery
 * report, downloading an image, reprinting the invoice and voiding a sale. Each suspend function
 * moves to Dispatchers.IO and builds an OkHttp request on the address returned by
 * FiushHttpClient.urlCompleta. It runs the request synchronously on the client from
 * FiushHttpClient.obtenerCliente. JSON calls turn failures into LobbyApi.ApiException in three
 * stages: a connection IOException, a body that is not a JSON object, and an "ok" field that is
 * missing or false. Success is decided by that field, not by the HTTP status. Parsed data goes
 * through parsearVenta, parsearVentaDetalle or inline mapping, and the only shared value is the
 * constant PASOS_ENTREGA.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente HTTP de consulta de ventas para el Reporte de venta.
 */
object ReporteVentaApi {

    /** Lista las ventas realizadas entre [desde] y [hasta]. [usuario], [origen] y
     *  [metodo] son filtros opcionales que se envían como parámetros de consulta.
     *  Puede lanzar [LobbyApi.ApiException]. */
    suspend fun listarVentas(
        desde: String?,
        hasta: String?,
        usuario: String? = null,
        origen: String? = null,
        metodo: String? = null,
    ): List<VentaResumen> = withContext(Dispatchers.IO) {
        // toHttpUrl throws IllegalArgumentException if the string is not an http or https URL, and
        // that exception is not wrapped. Each filter becomes an encoded query parameter only when
        // it is non-null, in the fixed order below. For example, passing only hasta and metodo
        // yields "?hasta=…&metodo=…".
        val url = FiushHttpClient.urlCompleta("/api/reporte-venta/ventas").toHttpUrl().newBuilder().apply {
            if (desde != null) addQueryParameter("desde", desde)
            if (hasta != null) addQueryParameter("hasta", hasta)
            if (usuario != null) addQueryParameter("usuario", usuario)
            if (origen != null) addQueryParameter("origen", origen)
            if (metodo != null) addQueryParameter("metodo", metodo)
        }.build()
        val request = Request.Builder().url(url).get().build()

        val cliente = FiushHttpClient.obtenerCliente()
        // Only IOException is mapped here, flagged sinRespuesta = true so callers can tell "no
        // response" apart from errors the server reported.
        val response = try {
            cliente.newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }

        // A null body becomes "", which JSONObject rejects, so empty responses and any non-object
        // text end up as the same "unexpected response" error.
        val json = try {
            JSONObject(response.body?.string().orEmpty())
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        // A missing "ok" counts as false. The server's "message" is shown when present, otherwise
        // the generic fallback.
        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message", "Ocurrió un error inesperado."))
        }

        // getJSONArray, and the required fields read in parsearVenta, run outside the try blocks,
        // so a missing key surfaces as JSONException rather than ApiException. The result keeps
        // the server's array order.
        val arregloVentas = json.getJSONArray("ventas")
        (0 until arregloVentas.length()).map { indice -> parsearVenta(arregloVentas.getJSONObject(indice)) }
    }

    /** Obtiene el desglose completo (ítems y pagos) de la venta con [ventaId]. */
    suspend fun obtenerVenta(ventaId: Int): VentaDetalle = withContext(Dispatchers.IO) {
        // ventaId is placed directly into the path. No query string is sent.
        val url = FiushHttpClient.urlCompleta("/api/reporte-venta/ventas/$ventaId")
        val request = Request.Builder().url(url).get().build()

        val cliente = FiushHttpClient.obtenerCliente()
        val response = try {
            cliente.newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }

        val json = try {
            JSONObject(response.body?.string().orEmpty())
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message", "Ocurrió un error inesperado."))
        }

        // The "venta" object is required, and its fields are mapped by the same parser that
        // anularVenta uses.
        parsearVentaDetalle(json.getJSONObject("venta"))
    }

    /** Obtiene el reporte de entrega de domicilio de la venta [ventaId]: el
     *  domiciliario (nombre/placa), quién confirmó la entrega, la línea de tiempo
     *  de pasos, el punto de entrega si existe y la evidencia (nota y si hay foto).
     *  Si el backend falla se lanza [LobbyApi.ApiException] con su mensaje. */
    suspend fun obtenerEntrega(ventaId: Int): ReporteEntrega = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/reporte-venta/ventas/$ventaId/entrega"))
            .get().build()

        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }

        val json = try {
            // response.use closes the response once the body has been read, even when parsing
            // throws.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }
        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message", "No se pudo cargar el reporte del domicilio."))
        }

        val entrega = json.getJSONObject("entrega")
        // optJSONObject yields null when "punto_entrega" is absent or not an object, and punto is
        // then null.
        val puntoJson = entrega.optJSONObject("punto_entrega")
        val punto = puntoJson?.let {
            // lat and lng use optDouble without a fallback, so a missing coordinate becomes NaN.
            // precision is null only when the key is absent or JSON null.
            PuntoEntrega(
                lat = it.optDouble("lat"),
                lng = it.optDouble("lng"),
                precision = if (it.has("precision") && !it.isNull("precision")) it.optDouble("precision") else null,
                origen = it.optStringOrNull("origen"),
            )
        }
        ReporteEntrega(
            domiciliarioNombre = entrega.optStringOrNull("domiciliario_nombre"),
            domiciliarioPlaca = entrega.optStringOrNull("domiciliario_placa"),
            confirmadaPor = entrega.optStringOrNull("confirmada_por"),
            pasos = PASOS_ENTREGA.mapNotNull { k -> entrega.optStringOrNull(k)?.let { v -> k to v } },
            punto = punto,
            evidenciaNota = entrega.optStringOrNull("evidencia_nota")?.takeIf { it.isNotBlank() },
            tieneFoto = entrega.optBoolean("tiene_foto", false),
        )
    }

    /** Descarga como bytes crudos la imagen en la ruta [ruta] usando
     *  [FiushHttpClient.urlCompleta]. Lanza [LobbyApi.ApiException] si no hay
     *  conexión o la respuesta no es una imagen válida. */
    suspend fun descargarImagen(ruta: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(FiushHttpClient.urlCompleta(ruta)).get().build()

        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }

        response.use {
            // The body is read before the checks so an error response can still supply its
            // message. A null body becomes an empty array.
            val bytes = it.body?.bytes() ?: ByteArray(0)
            // Both conditions must hold. "image/png" with status 200 passes, while a 200 with
            // "application/json", or a missing header, is rejected.
            val esImagen = it.header("Content-Type")?.startsWith("image/") == true
            if (!it.isSuccessful || !esImagen) {
                // runCatching absorbs a non-JSON error body. For example, a 404 with
                // {"message":"No existe"} reports "No existe", while HTML or a blank message falls
                // back to the generic text.
                val mensaje = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)).optString("message") }
                    .getOrNull()?.takeIf { m -> m.isNotBlank() }
                throw LobbyApi.ApiException(mensaje ?: "No se pudo abrir la imagen.")
            }
            // The bytes are returned as read. Nothing checks that they decode as an image.
            bytes
        }
    }

    /** Reimprime la factura de la venta [ventaId]. Lanza [LobbyApi.ApiException]
     *  si el servidor falla y devuelve [ResultadoImpresion]. */
    suspend fun reimprimirFactura(ventaId: Int): ResultadoImpresion = withContext(Dispatchers.IO) {
        val url = FiushHttpClient.urlCompleta("/api/reporte-venta/ventas/$ventaId/imprimir")
        // OkHttp requires a body for POST, so an empty one with no media type is sent.
        val request = Request.Builder().url(url).post(ByteArray(0).toRequestBody(null)).build()

        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try { JSONObject(response.body?.string().orEmpty()) } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }
        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message", "No se pudo reimprimir la factura."))
        }
        // A missing "hay_impresora" is taken as true. "lugar" is null when absent.
        ResultadoImpresion(
            hayImpresora = json.optBoolean("hay_impresora", true),
            lugar = json.optStringOrNull("lugar"),
        )
    }

    /** Anula la venta [ventaId] con el [motivo] dado y devuelve la venta anulada
     *  ([VentaDetalle]). Lanza [LobbyApi.ApiException] con el mensaje del backend
     *  si no se puede anular o si no hay conexión. */
    suspend fun anularVenta(ventaId: Int, motivo: String): VentaDetalle = withContext(Dispatchers.IO) {
        val url = FiushHttpClient.urlCompleta("/api/reporte-venta/ventas/$ventaId/anular")
        // JSONObject builds and escapes the body {"motivo": motivo}, which is sent as
        // application/json.
        val cuerpo = JSONObject().put("motivo", motivo)
        val request = Request.Builder()
            .url(url)
            .post(cuerpo.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try { JSONObject(response.body?.string().orEmpty()) } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }
        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message", "No se pudo anular la venta."))
        }
        // Returns the voided sale as parsed from the server's reply, not a locally edited copy.
        parsearVentaDetalle(json.getJSONObject("venta"))
    }

    /** Convierte un objeto JSON de la lista de ventas en un [VentaResumen]. */
    private fun parsearVenta(json: JSONObject): VentaResumen {
        // A missing "metodos_pago" array gives an empty list rather than failing.
        val metodosJson = json.optJSONArray("metodos_pago")
        val metodos = if (metodosJson != null) {
            (0 until metodosJson.length()).map { indice -> metodosJson.getString(indice) }
        } else {
            emptyList()
        }

        return VentaResumen(
            id = json.getInt("id"),
            origen = json.optString("origen", ""),
            mesaNumero = if (json.has("mesa_numero") && !json.isNull("mesa_numero")) json.getInt("mesa_numero") else null,
            usuarioUsername = json.optStringOrNull("usuario_username"),
            dispositivo = json.optStringOrNull("dispositivo"),
            clienteNombre = json.optStringOrNull("cliente_nombre"),
            tipoFactura = json.optString("tipo_factura", "pos"),
            total = json.optDouble("total", 0.0),
            propina = json.optDouble("propina", 0.0),
            anulada = json.optBoolean("anulada", false),
            creadoEn = json.getString("creado_en"),
            metodosPago = metodos,
            subtotal = json.optDouble("subtotal", json.optDouble("total", 0.0)),
            descuento = json.optDouble("descuento", 0.0),
        )
    }

    /** Convierte el objeto JSON del detalle de una venta en un [VentaDetalle]. */
    private fun parsearVentaDetalle(json: JSONObject): VentaDetalle {
        // Missing "items" or "pagos" arrays yield empty lists, but inside each element "nombre"
        // and "metodo" are required.
        val itemsJson = json.optJSONArray("items")
        val items = if (itemsJson != null) {
            (0 until itemsJson.length()).map { indice ->
                val item = itemsJson.getJSONObject(indice)
                VentaItemDetalle(
                    nombre = item.getString("nombre"),
                    comentario = item.optStringOrNull("comentario"),
                    cantidad = item.optInt("cantidad", 1),
                    precioUnitario = item.optDouble("precio_unitario", 0.0),
                    subtotal = item.optDouble("subtotal", 0.0),
                )
            }
        } else {
            emptyList()
        }

        val pagosJson = json.optJSONArray("pagos")
        val pagos = if (pagosJson != null) {
            (0 until pagosJson.length()).map { indice ->
                val pago = pagosJson.getJSONObject(indice)
                // esDomicilio defaults to false and moneda to null when the server omits them.
                VentaPagoDetalle(
                    metodo = pago.getString("metodo"),
                    monto = pago.optDouble("monto", 0.0),
                    moneda = pago.optStringOrNull("moneda"),
                    esDomicilio = pago.optBoolean("es_domicilio", false),
                )
            }
        } else {
            emptyList()
        }

        // Unlike the summary, subtotal here defaults to 0.0 rather than to the total.
        return VentaDetalle(
            id = json.getInt("id"),
            origen = json.optString("origen", ""),
            mesaNumero = if (json.has("mesa_numero") && !json.isNull("mesa_numero")) json.getInt("mesa_numero") else null,
            usuarioUsername = json.optStringOrNull("usuario_username"),
            dispositivo = json.optStringOrNull("dispositivo"),
            clienteNombre = json.optStringOrNull("cliente_nombre"),
            tipoFactura = json.optString("tipo_factura", "pos"),
            subtotal = json.optDouble("subtotal", 0.0),
            propina = json.optDouble("propina", 0.0),
            descuento = json.optDouble("descuento", 0.0),
            domicilio = json.optDouble("domicilio", 0.0),
            total = json.optDouble("total", 0.0),
            anulada = json.optBoolean("anulada", false),
            anuladaEn = json.optStringOrNull("anulada_en"),
            anuladaPor = json.optStringOrNull("anulada_por"),
            anuladaMotivo = json.optStringOrNull("anulada_motivo"),
            creadoEn = json.getString("creado_en"),
            items = items,
            pagos = pagos,
            propinaMetodo = json.optStringOrNull("propina_metodo")?.takeIf { it.isNotBlank() },
            nota = json.optStringOrNull("nota")?.takeIf { it.isNotBlank() },
            comprobanteId = if (json.has("comprobante_id") && !json.isNull("comprobante_id")) json.optInt("comprobante_id") else null,
            tieneEntrega = json.optBoolean("tiene_entrega", false),
        )
    }

    /** Devuelve el campo string, o null si falta o es nulo. */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null

    /** Hitos de la línea de tiempo del domicilio. */
    private val PASOS_ENTREGA = listOf("llamada_en", "asignada_en", "en_camino_en", "entregada_en", "cerrada_en")
}
