package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acceso a los endpoints `/api/domicilios*` del servidor. Lanza [ApiException]
 * ante cualquier fallo al recuperar respuesta válida.
 */
object DomiciliosApi {

    class ApiException(
        message: String,
        /** true si no hubo respuesta del servidor (error de conexión). */
        val sinRespuesta: Boolean = false,
        /** Código estructurado de un error de negocio, si lo hay. */
        val codigo: String? = null,
    ) : Exception(message)

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Lista los resúmenes de domicilios. */
    suspend fun listar(): List<DomicilioResumen> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(FiushHttpClient.urlCompleta("/api/domicilios")).get().build()
        val respuesta = ejecutar(request)
        /**
         * "domicilios" must be present even when there are no entries, because getJSONArray throws
         * if the key is missing.
         */
        val arr = respuesta.getJSONArray("domicilios")
        val lista = mutableListOf<DomicilioResumen>()
        for (i in 0 until arr.length()) lista.add(parsearResumen(arr.getJSONObject(i)))
        lista
    }

    /** Obtiene el detalle completo de un domicilio (incluido el array de artículos). */
    suspend fun obtener(domicilioId: Int): DomicilioDetalle = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(FiushHttpClient.urlCompleta("/api/domicilios/$domicilioId")).get().build()
        val respuesta = ejecutar(request)
        parsearDetalle(respuesta.getJSONObject("domicilio"))
    }

    /**
     * Crea un domicilio nuevo. Devuelve el detalle completo ya creado.
     */
    suspend fun crear(
        clienteNombre: String?,
        telefono: String?,
        direccion: String?,
        domiciliario: String?,
        tarifa: Double,
        articulos: List<ItemDomicilio>,
    ): DomicilioDetalle = withContext(Dispatchers.IO) {
        val cuerpo = armarPayload(clienteNombre, telefono, direccion, domiciliario, tarifa, articulos)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/domicilios"))
            .post(cuerpo)
            .build()
        val respuesta = ejecutar(request)
        parsearDetalle(respuesta.getJSONObject("domicilio"))
    }

    /**
     * Reemplaza el domicilio completo.
     * Devuelve el detalle completo ya actualizado.
     */
    suspend fun reemplazar(
        domicilioId: Int,
        clienteNombre: String?,
        telefono: String?,
        direccion: String?,
        domiciliario: String?,
        tarifa: Double,
        articulos: List<ItemDomicilio>,
    ): DomicilioDetalle = withContext(Dispatchers.IO) {
        // PUT sends the same full body as crear, so any field or item left out of [articulos] is
        // replaced along with the rest.
        val cuerpo = armarPayload(clienteNombre, telefono, direccion, domiciliario, tarifa, articulos)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/domicilios/$domicilioId"))
            .put(cuerpo)
            .build()
        val respuesta = ejecutar(request)
        parsearDetalle(respuesta.getJSONObject("domicilio"))
    }

    /**
     * Anula un artículo del domicilio con el [motivo] dado. [cantidad] solo se
     * envía si no es null.
     *
     * Devuelve el detalle completo ya actualizado. Lanza [ApiException] con el
     * mensaje del servidor si lo rechaza.
     */
    suspend fun anularArticulo(
        domicilioId: Int,
        itemId: Int,
        motivo: String,
        cantidad: Int? = null,
    ): DomicilioDetalle = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("motivo", motivo)
        // When cantidad is null, the key is left out entirely rather than sent as null.
        if (cantidad != null) payload.put("cantidad", cantidad)
        val cuerpo = payload.toString().toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/domicilios/$domicilioId/articulos/$itemId/anular"))
            .post(cuerpo)
            .build()
        val respuesta = ejecutar(request)
        parsearDetalle(respuesta.getJSONObject("domicilio"))
    }

    /**
     * Elimina un domicilio completo. Lanza [ApiException] con el mensaje del
     * servidor si lo rechaza.
     */
    suspend fun eliminar(domicilioId: Int): Unit = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/domicilios/$domicilioId"))
            .delete()
            .build()
        // The parsed body is discarded. Only the check on "ok" inside ejecutar() matters.
        ejecutar(request)
    }

    /**
     * Envía las comandas de [articulos] para [clienteNombre], opcionalmente
     * ligadas a [domicilioId].
     *
     * Devuelve el número de comandas que informa el servidor.
     */
    suspend fun confirmarComandas(
        articulos: List<ItemDomicilio>,
        clienteNombre: String?,
        domicilioId: Int?,
    ): Int = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        for (item in articulos) {
            arr.put(
                JSONObject()
                    .put("articulo_id", item.articuloId)
                    .put("nombre", item.nombre)
                    .put("cantidad", item.cantidad)
                    .put("comentario", item.comentario ?: ""),
            )
        }
        val payload = JSONObject()
            .put("articulos", arr)
            .put("cliente_nombre", clienteNombre)
        // The link to a domicilio is optional. When domicilioId is null, the key is left out.
        if (domicilioId != null) payload.put("domicilio_id", domicilioId)
        val cuerpo = payload.toString().toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/domicilios/comandas"))
            .post(cuerpo)
            .build()
        // optInt returns 0 when "comandas" is missing or not numeric, so 0 can mean either "none"
        // or "not reported".
        ejecutar(request).optInt("comandas")
    }

    // --------------------------------------------------------------------------
    // Cobro de domicilio
    // --------------------------------------------------------------------------

    /**
     * Cobra el domicilio con `POST /api/domicilios/{id}/cobrar`.
     *
     * No lanza excepción si el servidor responde `domicilio_desactualizado` junto
     * con el domicilio actualizado: el resultado indica si el cobro se confirmó o
     * si hay que revisar antes de cobrar ([ResultadoCobroDomicilio]).
     */
    suspend fun cobrar(
        domicilioId: Int,
        tipoFactura: String,
        pagos: List<PagoCobro>,
        propina: Double,
        propinaMetodo: String,
        descuento: Double,
        domicilio: Double,
        subtotalEsperado: Double,
        imprimir: Boolean?,
    ): ResultadoCobroDomicilio = withContext(Dispatchers.IO) {
        val pagosJson = JSONArray()
        for (p in pagos) {
            pagosJson.put(
                JSONObject()
                    .put("metodo", p.metodo)
                    .put("monto", p.monto)
                    .put("es_domicilio", p.esDomicilio)
                    .put("moneda", p.moneda),
            )
        }
        val payload = JSONObject()
            .put("tipo_factura", tipoFactura)
            .put("propina", propina)
            .put("propina_metodo", propinaMetodo)
            .put("descuento", descuento)
            .put("domicilio", domicilio)
            .put("pagos", pagosJson)
            .put("subtotal_esperado", subtotalEsperado)
            .put("imprimir", imprimir)
            .toString()

        val cuerpo = payload.toRequestBody(JSON)
        val url = FiushHttpClient.urlCompleta("/api/domicilios/$domicilioId/cobrar")
        val request = Request.Builder().url(url).post(cuerpo).build()

        // No uso ejecutar() directamente porque el cobro maneja el error de negocio
        // con domicilio actualizado como un resultado normal, no como excepción.
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        // An empty or missing body becomes "" and fails to parse, so it lands here like any other
        // non-JSON reply.
        val json = try {
            JSONObject(response.body?.string().orEmpty())
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        // Camino de éxito: {ok: true, venta_id, total}.
        if (json.optBoolean("ok", false)) {
            val ventaId = json.optInt("venta_id")
            // When "total" is missing, it defaults to 0.0, and a missing venta_id defaults to 0.
            val total = json.optDouble("total", 0.0)
            return@withContext ResultadoCobroDomicilio.Cobrado(ventaId, total)
        }

        // Camino de conflicto: con el código `domicilio_desactualizado` el servidor
        // devuelve el domicilio ya actualizado; lo expongo para que se recargue.
        val codigo = json.optStringOrNull("codigo")
        val mensaje = json.optStringOrNull("message") ?: "Ocurrió un error inesperado."
        // Both the code and a "domicilio" object are required. If the server sends the code
        // without the object, the reply falls through to the ApiException below, which still
        // carries the code.
        if (codigo == "domicilio_desactualizado" && json.has("domicilio")) {
            val actualizado = parsearDetalle(json.getJSONObject("domicilio"))
            return@withContext ResultadoCobroDomicilio.Desactualizado(mensaje, actualizado)
        }
        throw ApiException(mensaje, codigo = codigo)
    }

    /** Arma el cuerpo JSON compartido por crear y reemplazar. */
    private fun armarPayload(
        clienteNombre: String?,
        telefono: String?,
        direccion: String?,
        domiciliario: String?,
        tarifa: Double,
        articulos: List<ItemDomicilio>,
    ): RequestBody {
        val arr = JSONArray()
        for (item in articulos) {
            arr.put(
                JSONObject()
                    .put("articulo_id", item.articuloId)
                    .put("nombre", item.nombre)
                    .put("precio_unitario", item.precioUnitario)
                    .put("precio_especial", item.precioEspecial)
                    .put("cantidad", item.cantidad)
                    .put("confirmado", item.confirmado)
                    .put("comentario", item.comentario),
            )
        }
        val payload = JSONObject()
            .put("cliente_nombre", clienteNombre)
            .put("telefono", telefono)
            .put("direccion", direccion)
            .put("domiciliario", domiciliario)
            .put("tarifa", tarifa)
            .put("articulos", arr)
            .toString()
        return payload.toRequestBody(JSON)
    }

    private fun parsearResumen(json: JSONObject): DomicilioResumen {
        val tieneConfirmados = json.optBoolean("tiene_confirmados", false)
        // The unconfirmed flag is read from the first key present, in this order. If none of the
        // three keys exists, it is derived from the confirmed flag. For example,
        // tiene_confirmados=false with no other key gives sinConfirmar=true.
        val sinConfirmar = when {
            json.has("tiene_sin_confirmar") -> json.getBoolean("tiene_sin_confirmar")
            json.has("hay_sin_confirmar") -> json.getBoolean("hay_sin_confirmar")
            json.has("sin_confirmar") -> json.getBoolean("sin_confirmar")
            else -> !tieneConfirmados
        }
        return DomicilioResumen(
            id = json.getInt("id"),
            numero = json.getInt("numero"),
            clienteNombre = json.optStringOrNull("cliente_nombre"),
            telefono = json.optStringOrNull("telefono"),
            direccion = json.optStringOrNull("direccion"),
            domiciliario = json.optStringOrNull("domiciliario"),
            tarifa = json.optDouble("tarifa", 0.0),
            abiertoEn = json.optString("abierto_en"),
            articulosTotal = json.optInt("articulos_total"),
            tieneConfirmados = tieneConfirmados,
            tieneSinConfirmar = sinConfirmar,
            subtotal = json.optDouble("subtotal", 0.0),
            total = json.optDouble("total", 0.0),
        )
    }

    private fun parsearDetalle(json: JSONObject): DomicilioDetalle {
        val articulosArr = json.getJSONArray("articulos")
        val articulos = mutableListOf<ItemDomicilio>()
        // "articulos" is required here, because getJSONArray throws when it is absent. The summary
        // parser does not need it.
        for (i in 0 until articulosArr.length()) articulos.add(parsearItem(articulosArr.getJSONObject(i)))
        return DomicilioDetalle(
            id = json.getInt("id"),
            numero = json.getInt("numero"),
            clienteNombre = json.optStringOrNull("cliente_nombre"),
            telefono = json.optStringOrNull("telefono"),
            direccion = json.optStringOrNull("direccion"),
            domiciliario = json.optStringOrNull("domiciliario"),
            tarifa = json.optDouble("tarifa", 0.0),
            abiertoEn = json.optString("abierto_en"),
            articulos = articulos,
            subtotal = json.optDouble("subtotal", 0.0),
            total = json.optDouble("total", 0.0),
            pagoMetodo = json.optString("pago_metodo"),
            pagoEfectivoRecibido = json.optDouble("pago_efectivo_recibido", 0.0),
        )
    }

    private fun parsearItem(json: JSONObject) = ItemDomicilio(
        id = json.getInt("id"),
        // articulo_id puede venir como string o como número.
        articuloId = json.get("articulo_id").toString(),
        nombre = json.getString("nombre"),
        precioUnitario = json.optDouble("precio_unitario", 0.0),
        cantidad = json.optInt("cantidad", 0),
        confirmado = json.optBoolean("confirmado", false),
        comentario = json.optStringOrNull("comentario"),
        precioEspecial = json.optBoolean("precio_especial", false),
    )

    /** Ejecuta la llamada una sola vez y parsea la respuesta JSON del servidor. */
    private fun ejecutar(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try {
            JSONObject(response.body?.string().orEmpty())
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // HTTP status is never checked here. Any body without "ok": true becomes an ApiException
        // carrying the server's message and code when present, so a 200 reply with ok=false fails
        // too.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optStringOrNull("message") ?: "Ocurrió un error inesperado.", codigo = json.optStringOrNull("codigo"))
        }
        return json
    }

    /**
     * Treats an absent key and an explicit JSON null the same way. Plain optString() would return
     * "" for the first case and "null" for the second.
     */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null
}
