/*
 * Provides the purchases module's server calls: two catalog reads and one purchase submission,
 * each run on the IO dispatcher. Every call builds an OkHttp request and passes it through pedir.
 * pedir turns connection failures, unparseable bodies and replies without a true "ok" into
 * ApiException, and otherwise returns the parsed JSON object. The read methods map JSON arrays to
 * model objects through the texto and bool helpers. registrar serializes items and payments around
 * the idempotency key and sends them with the no-retry client.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accesos del módulo de compras.
 *
 *  - [proveedores] y [articulos] LEEN del servidor.
 *
 *  - [registrar] ESCRIBE, usando el cliente sin reintentos: un fallo de
 *    conexión se informa al usuario en vez de repetir el envío.
 */
object CompraApi {

    /**
     * Registra la compra. La [clave] se envía como clave de idempotencia;
     * [CompraRegistrada.repetida] indica si el servidor ya la tenía.
     *
     * @throws ApiException si el servidor rechaza el envío.
     */
    suspend fun registrar(
        clave: String,
        proveedor: ProveedorCompra?,
        items: List<ItemARegistrar>,
        pagos: List<PagoARegistrar>,
    ): CompraRegistrada = withContext(Dispatchers.IO) {
        // Each item becomes one object, and a null expiry is written as JSON null, so the "vence"
        // key is always present.
        val itemsJson = JSONArray()
        items.forEach { item ->
            itemsJson.put(
                JSONObject()
                    .put("articuloId", item.articuloId)
                    .put("nombre", item.nombre)
                    .put("cantidad", item.cantidad)
                    .put("costo", item.costo)
                    .put("iva", item.iva)
                    .put("vence", item.vence ?: JSONObject.NULL),
            )
        }
        // Solo se envían los pagos con monto positivo.
        val pagosJson = JSONArray()
        // For example, a method left at 0.0 is dropped, so pagosJson can be an empty array.
        pagos.filter { it.monto > 0 }.forEach { pago ->
            pagosJson.put(
                JSONObject().put("metodo", pago.metodo).put("monto", pago.monto),
            )
        }
        // Without a provider, proveedorId is null and proveedorNombre is an empty string; a blank
        // NIT is also sent as null.
        val body = JSONObject()
            .put("idempotenciaClave", clave)
            .put("proveedorId", proveedor?.id ?: JSONObject.NULL)
            .put("proveedorNombre", proveedor?.nombre ?: "")
            .put("proveedorNit", proveedor?.nit?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("items", itemsJson)
            .put("pagos", pagosJson)

        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/compras/"))
            .post(body.toString().toRequestBody(JSON))
            .build()
        // Passing esEscritura = true means an unreadable reply to this POST is flagged
        // sinRespuesta, the same as a connection failure.
        val json = pedir(
            HttpClient = FiushHttpClient.obtenerClienteSinReintentos(),
            request = request,
            esEscritura = true,
        )
        // A missing "compra" object or "id" raises JSONException rather than ApiException; absent
        // totals default to 0.0 and repetida to false.
        val compra = json.getJSONObject("compra")
        CompraRegistrada(
            id = compra.getInt("id"),
            total = compra.optDouble("total", 0.0),
            pagado = compra.optDouble("pagado", 0.0),
            saldo = compra.optDouble("saldo", 0.0),
            repetida = compra.optBoolean("repetida", false),
        )
    }

    /** Personas del maestro marcadas como proveedor. */
    suspend fun proveedores(): List<ProveedorCompra> = withContext(Dispatchers.IO) {
        // Asks for up to 200 people with an empty search, and the provider filter is applied here
        // on the client; a missing "personas" array yields an empty list.
        val json = pedir(FiushHttpClient.obtenerCliente(), get("/api/personas/?buscar=&limit=200"))
        val personas = json.optJSONArray("personas") ?: JSONArray()
        (0 until personas.length())
            .map { personas.getJSONObject(it) }
            .filter { it.bool("esproveedor") }
            .map { persona ->
                ProveedorCompra(
                    persona.getInt("id"),
                    persona.texto("nombre"),
                    persona.texto("nit"),
                    persona.texto("municipio"),
                )
            }
    }

    /** Artículos del catálogo. */
    suspend fun articulos(): List<ArticuloComprable> = withContext(Dispatchers.IO) {
        // Loads up to 5000 articles in one call; a missing "articulos" array yields an empty list.
        val json = pedir(FiushHttpClient.obtenerCliente(), get("/api/articulos/?buscar=&limit=5000"))
        val articulos = json.optJSONArray("articulos") ?: JSONArray()
        (0 until articulos.length()).map { i ->
            val a = articulos.getJSONObject(i)
            // Example: cantidad_por_unidad of 0 or -2, or an absent value, becomes 1.0, and
            // impuesto_tipo "inc" becomes 8.0 through ivaDe.
            ArticuloComprable(
                a.getInt("id"),
                a.texto("nombre"),
                a.optDouble("costo", 0.0),
                ivaDe(a.texto("impuesto_tipo")),
                a.bool("espreparado"),
                a.bool("es_producto"),
                a.texto("service_area").trim(),
                a.texto("unidad"),
                // Valores no positivos se tratan como 1.
                a.optDouble("cantidad_por_unidad", 1.0)
                    .takeIf { it > 0 } ?: 1.0,
                a.optDouble("existencia", 0.0),
                a.optDouble("existencia_minima", 0.0),
            )
        }
    }

    /**
     * Error de la API. [sinRespuesta] indica que no se obtuvo una respuesta
     * utilizable del servidor.
     */
    class ApiException(
        message: String,
        val codigo: String? = null,
        val sinRespuesta: Boolean = false,
    ) : Exception(message)

    private fun get(ruta: String): Request =
        Request.Builder().url(FiushHttpClient.urlCompleta(ruta)).get().build()

    private fun pedir(
        HttpClient: OkHttpClient,
        request: Request,
        esEscritura: Boolean = false,
    ): JSONObject {
        val respuesta = try {
            // execute() blocks, which is why every public caller wraps it in
            // withContext(Dispatchers.IO).
            HttpClient.newCall(request).execute()
        } catch (e: IOException) {
            // Any IOException becomes sinRespuesta = true; the original exception is not attached.
            throw ApiException(
                message = "No se pudo conectar con el servidor. Revise su conexión.",
                codigo = null,
                sinRespuesta = true,
            )
        }

        val json = try {
            // use closes the response even when parsing fails; an absent body becomes "", which
            // JSONObject rejects, landing in the catch below. The HTTP status code is not read, so
            // only the body decides success.
            respuesta.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException(
                message = "El servidor respondió de forma inesperada.",
                codigo = null,
                sinRespuesta = esEscritura,
            )
        }

        /**
         * A missing "ok" counts as failure; a blank message gets a generic text and a blank codigo
         * becomes null.
         */
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                message = json.texto("message").ifBlank { "No se pudo completar la operación." },
                codigo = json.texto("codigo").takeIf { it.isNotBlank() },
                sinRespuesta = false,
            )
        }
        return json
    }

    /**
     * Absent keys and JSON null both give ""; other values are stringified, so a numeric nit
     * 900123 becomes "900123".
     */
    private fun JSONObject.texto(clave: String): String =
        if (has(clave) && !isNull(clave)) get(clave).toString() else ""

    /**
     * Examples: true, 1 and "1" give true, as does "TRUE"; 0.5 truncates to 0 and gives false, and
     * "yes" gives false.
     */
    private fun JSONObject.bool(clave: String): Boolean =
        when (val valor = opt(clave)) {
            is Boolean -> valor
            is Number -> valor.toInt() != 0
            is String -> valor == "1" || valor.equals("true", ignoreCase = true)
            else -> false
        }

    /** "iva" → 19, "inc" → 8, cualquier otro → 0. */
    private fun ivaDe(impuestoTipo: String): Double = when (impuestoTipo) {
        "iva" -> 19.0
        "inc" -> 8.0
        else -> 0.0
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()
}
