/*
 * Exposes the caja rapida account endpoints as suspend functions that build OkHttp requests, run
 * them on Dispatchers.IO and turn the JSON replies into CuentaResumen, CuentaDetalle and
 * ItemPedido values. Most calls go through ejecutar, which sends the request, parses the body as a
 * JSON object and throws ApiException unless it carries "ok": true. Each mutating call then
 * rebuilds the whole account from the reply's "cuenta" object instead of patching local state.
 * cobrarCuenta sends its own call so that a stale-account reply can come back as a result instead
 * of an exception. Request URLs and the HTTP client come from FiushHttpClient.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton whose only field is the immutable media type, so every function builds a fresh Request
 * and depends on nothing but its arguments and the server reply.
 */
object CajaRapidaApi {
    /**
     * Used for every request body, including the zero-length bodies of confirmarCuenta and
     * imprimirPrecuenta.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // ── Queries ─────────────────────────────────────────────────────────────────

    suspend fun listarCuentas(): List<CuentaResumen> = withContext(Dispatchers.IO) {
        val request  = Request.Builder().url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas")).get().build()
        val json     = ejecutar(request)
        // A reply with ok true but no "cuentas" array makes getJSONArray throw JSONException,
        // which reaches the caller as is rather than as ApiException; an empty array yields an
        // empty list.
        val arr      = json.getJSONArray("cuentas")
        (0 until arr.length()).map { parsearCuentaResumen(arr.getJSONObject(it)) }
    }

    suspend fun obtenerCuenta(cuentaId: Int): CuentaDetalle = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId"))
            .get()
            .build()
        val json = ejecutar(request)
        // The account arrives wrapped under "cuenta", the same shape every CuentaDetalle-returning
        // call in this object reads.
        parsearCuentaDetalle(json.getJSONObject("cuenta"))
    }

    // ── Cuentas ──────────────────────────────────────────────────────────────────

    suspend fun crearCuenta(referencia: String, clienteNombre: String? = null): CuentaDetalle =
        withContext(Dispatchers.IO) {
            // When clienteNombre is null, org.json's put removes the key, so the body then carries
            // only "referencia".
            val body = JSONObject()
                .put("referencia", referencia)
                .put("cliente_nombre", clienteNombre)
                .toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas"))
                .post(body)
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    suspend fun eliminarCuenta(cuentaId: Int): Unit = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId"))
            .delete()
            .build()
        // The reply is still checked for ok, so a failed delete throws, but its content is
        // discarded.
        ejecutar(request)
    }

    suspend fun asignarCliente(cuentaId: Int, clienteNombre: String): CuentaDetalle =
        withContext(Dispatchers.IO) {
            // PATCH on the "/cliente" subresource sends just the new name and returns the
            // refreshed account.
            val body = JSONObject()
                .put("cliente_nombre", clienteNombre)
                .toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/cliente"))
                .patch(body)
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    // ── Artículos ────────────────────────────────────────────────────────────────

    suspend fun agregarArticulo(cuentaId: Int, articuloId: Int, cantidad: Int = 1): CuentaDetalle =
        withContext(Dispatchers.IO) {
            // cantidad defaults to 1 when the caller omits it, so a plain call adds a single unit.
            val body = JSONObject()
                .put("articulo_id", articuloId)
                .put("cantidad", cantidad)
                .toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/articulos"))
                .post(body)
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    suspend fun actualizarCantidad(cuentaId: Int, itemId: Int, cantidad: Int): CuentaDetalle =
        withContext(Dispatchers.IO) {
            // This and actualizarComentario PATCH the same item URL, each with a one-field body,
            // so only the field sent is meant to change.
            val body = JSONObject().put("cantidad", cantidad).toString().toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/articulos/$itemId"))
                .patch(body)
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    suspend fun actualizarComentario(cuentaId: Int, itemId: Int, comentario: String): CuentaDetalle =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("comentario", comentario).toString().toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/articulos/$itemId"))
                .patch(body)
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    suspend fun fijarPrecio(cuentaId: Int, itemId: Int, precio: Double): CuentaDetalle =
        withContext(Dispatchers.IO) {
            // org.json's put rejects NaN and infinite doubles with JSONException, so such a precio
            // fails before any request is made.
            val body = JSONObject().put("precio", precio).toString().toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/articulos/$itemId/precio"))
                .post(body)
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    /**
     * Separa 1 unidad del artículo y le asigna el comentario indicado.
     */
    suspend fun separarUnidadConComentario(
        cuentaId: Int,
        itemId: Int,
        comentario: String,
    ): CuentaDetalle = withContext(Dispatchers.IO) {
        // Quantity is fixed at 1 here; the function has no way to split more units at once.
        val body = JSONObject()
            .put("cantidad", 1)
            .put("comentario", comentario)
            .toString()
            .toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/articulos/$itemId/dividir"))
            .post(body)
            .build()
        val json = ejecutar(request)
        parsearCuentaDetalle(json.getJSONObject("cuenta"))
    }

    // ── Confirmar ────────────────────────────────────────────────────────────────

    suspend fun confirmarCuenta(cuentaId: Int): CuentaDetalle = withContext(Dispatchers.IO) {
        // OkHttp needs a body for POST, so a zero-length body stands in; the server reply decides
        // success as in every other call.
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/confirmar"))
            .post("".toRequestBody(JSON))
            .build()
        val json = ejecutar(request)
        parsearCuentaDetalle(json.getJSONObject("cuenta"))
    }

    suspend fun imprimirPrecuenta(cuentaId: Int): Unit = withContext(Dispatchers.IO) {
        // Like eliminarCuenta, only success or failure matters; the reply content is dropped.
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/precuenta"))
            .post("".toRequestBody(JSON))
            .build()
        ejecutar(request)
    }

    suspend fun anularArticulo(cuentaId: Int, itemId: Int, motivo: String): CuentaDetalle =
        withContext(Dispatchers.IO) {
            // Unlike eliminarArticulo below, this goes by POST to "/anular" with a motivo and
            // still returns the refreshed account.
            val body = JSONObject().put("motivo", motivo).toString().toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/articulos/$itemId/anular"))
                .post(body)
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    suspend fun eliminarArticulo(cuentaId: Int, itemId: Int): CuentaDetalle =
        withContext(Dispatchers.IO) {
            // DELETE on the item URL with no body; the reply's account shows the items that
            // remain.
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/articulos/$itemId"))
                .delete()
                .build()
            val json = ejecutar(request)
            parsearCuentaDetalle(json.getJSONObject("cuenta"))
        }

    // ── Cobrar ───────────────────────────────────────────────────────────────────

    suspend fun cobrarCuenta(
        cuentaId: Int,
        tipoFactura: String,
        pagos: List<PagoCobro>,
        propina: Double,
        propinaMetodo: String?,
        descuento: Double,
        subtotalEsperado: Double,
        imprimir: Boolean?,
    ): ResultadoCobroCuenta = withContext(Dispatchers.IO) {
        // Each PagoCobro becomes one object with four fields, in the order of the list; an empty
        // list sends an empty "pagos" array.
        val pagosArr = JSONArray()
        pagos.forEach { p ->
            pagosArr.put(
                JSONObject()
                    .put("metodo", p.metodo)
                    .put("monto", p.monto)
                    .put("es_domicilio", p.esDomicilio)
                    .put("moneda", p.moneda)
            )
        }
        // propina_metodo and imprimir are nullable, and a null value removes the key, so the
        // server sees those fields only when they are set.
        val body = JSONObject()
            .put("tipo_factura", tipoFactura)
            .put("propina", propina)
            .put("propina_metodo", propinaMetodo)
            .put("descuento", descuento)
            .put("pagos", pagosArr)
            .put("subtotal_esperado", subtotalEsperado)
            .put("imprimir", imprimir)
            .toString()
            .toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/caja_rapida/cuentas/$cuentaId/cobrar"))
            .post(body)
            .build()

        // Se ejecuta sin ejecutar() para poder devolver la cuenta actualizada
        // cuando el servidor responde "cuenta_desactualizada".
        val client = FiushHttpClient.obtenerCliente()
        // Connection failures map to the same sinRespuesta ApiException that ejecutar throws, so
        // callers can treat both paths alike.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException(
                "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true,
            )
        }

        val bodyJson: JSONObject = try {
            // A missing body becomes "", which org.json rejects, so empty and non-JSON replies
            // both end as the generic ApiException; the HTTP status code is never read, only the
            // body.
            JSONObject(response.body?.string() ?: "")
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        // Success needs "ok": true in the body; venta_id falls back to 0 and total to 0.0 when
        // absent.
        if (bodyJson.optBoolean("ok", false)) {
            return@withContext ResultadoCobroCuenta.Cobrado(
                ventaId = bodyJson.optInt("venta_id"),
                total   = bodyJson.optDouble("total", 0.0),
            )
        }

        val codigo  = bodyJson.optStringOrNull("codigo")
        // The server's message is preferred; the Spanish fallback applies only when "message" is
        // missing or JSON null.
        val message = bodyJson.optStringOrNull("message") ?: "Ocurrió un error inesperado."

        // Both checks are needed: {"ok":false,"codigo":"cuenta_desactualizada"} without "cuenta"
        // skips this branch and throws ApiException carrying that codigo.
        if (codigo == "cuenta_desactualizada" && bodyJson.has("cuenta")) {
            val cuentaFrescos = parsearCuentaDetalle(bodyJson.getJSONObject("cuenta"))
            return@withContext ResultadoCobroCuenta.CuentaDesactualizada(
                mensaje = message,
                cuentaActual = cuentaFrescos,
            )
        }

        // Any other failure throws with the server's codigo so callers can branch on it.
        throw ApiException(message, codigo = codigo)
    }

    // ── Parsers ──────────────────────────────────────────────────────────────────

    private fun parsearCuentaResumen(json: JSONObject) = CuentaResumen(
        id               = json.getInt("id"),
        referencia       = json.getString("referencia"),
        clienteNombre    = json.optStringOrNull("cliente_nombre"),
        articulosTotal   = json.optInt("articulos_total"),
        total            = json.optDouble("total", 0.0),
        tieneConfirmados = json.optBoolean("tiene_confirmados", false),
    )

    /**
     * id, referencia and articulos are required and throw JSONException when missing;
     * cliente_nombre and total fall back to null and 0.0.
     */
    private fun parsearCuentaDetalle(json: JSONObject): CuentaDetalle {
        val arr = json.getJSONArray("articulos")
        return CuentaDetalle(
            id            = json.getInt("id"),
            referencia    = json.getString("referencia"),
            clienteNombre = json.optStringOrNull("cliente_nombre"),
            articulos     = (0 until arr.length()).map { parsearItem(arr.getJSONObject(it)) },
            total         = json.optDouble("total", 0.0),
        )
    }

    /**
     * id, articulo_id and nombre are required; cantidad is read as a double, and a missing
     * precio_unitario or cantidad becomes 0.0.
     */
    private fun parsearItem(json: JSONObject) = ItemPedido(
        id             = json.getInt("id"),
        articuloId     = json.getInt("articulo_id"),
        nombre         = json.getString("nombre"),
        precioUnitario = json.optDouble("precio_unitario", 0.0),
        cantidad       = json.optDouble("cantidad", 0.0),
        confirmado     = json.optBoolean("confirmado", false),
        comentario     = json.optStringOrNull("comentario"),
        precioEspecial = json.optBoolean("precio_especial", false),
    )

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private fun ejecutar(request: Request): JSONObject {
        // Sends the request synchronously on the caller's thread, which each public function has
        // already moved to Dispatchers.IO.
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val body = try {
            JSONObject(response.body?.string() ?: "")
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // A missing "ok" counts as failure; for example {"ok":false,"codigo":"x"} throws
        // ApiException with the fallback message and codigo "x".
        if (!body.optBoolean("ok", false)) {
            throw ApiException(
                message = body.optStringOrNull("message") ?: "Ocurrió un error inesperado.",
                codigo  = body.optStringOrNull("codigo"),
            )
        }
        // Returns the whole body, so callers pick out "cuenta" or "cuentas" themselves.
        return body
    }

    /**
     * Treats an absent key and an explicit JSON null the same way, giving a Kotlin null in both
     * cases.
     */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (!has(clave) || isNull(clave)) null else getString(clave)

    /**
     * sinRespuesta is true only when the request could not be sent at all, and codigo holds the
     * server's "codigo" when one came back.
     */
    class ApiException(
        message: String,
        val sinRespuesta: Boolean = false,
        val codigo: String? = null,
    ) : Exception(message)
}
