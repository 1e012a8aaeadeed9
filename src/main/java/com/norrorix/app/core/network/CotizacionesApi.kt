/*
 * Exposes the quotation REST endpoints as suspend functions that switch to the IO dispatcher,
 * build OkHttp requests on URLs resolved by FiushHttpClient, and turn the JSON replies into
 * Cotizacion objects. Every public call sends its request through ejecutar, which raises
 * ApiException for connection failures, unreadable bodies and replies whose "ok" flag is not true.
 * Each reply is then read by parsear, which fills absent or null fields with defaults and requires
 * only "id".
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP para el módulo de Cotizaciones contra la API REST
 * (/api/cotizaciones). Usa FiushHttpClient para la URL base y el cliente,
 * con parsing manual del JSON de respuesta.
 */
object CotizacionesApi {

    /**
     * Prefix for every URL: listing and creation use it with a trailing slash, and the other calls
     * append the id.
     */
    private const val BASE = "/api/cotizaciones"

    /**
     * sinRespuesta is true only when execute threw IOException and no response arrived, so callers
     * can tell a lost connection from an error the server reported.
     */
    class ApiException(message: String, val sinRespuesta: Boolean = false) : Exception(message)

    /** Lista cotizaciones. `buscar` filtra la búsqueda; `estado` filtra por
     *  estado o "" para todas. */
    suspend fun listar(buscar: String, estado: String) = withContext(Dispatchers.IO) {
        val base = FiushHttpClient.urlCompleta("$BASE/").toHttpUrl().newBuilder()
        /**
         * A blank search adds no parameter, and a search is trimmed, so "  ana " is sent as
         * buscar=ana.
         */
        if (buscar.isNotBlank()) base.addQueryParameter("buscar", buscar.trim())
        /**
         * The state is sent untrimmed, and a blank state adds no filter.
         */
        if (estado.isNotBlank()) base.addQueryParameter("estado", estado)

        val request = Request.Builder().url(base.build()).get().build()
        val json = ejecutar(request)
        /**
         * A missing "cotizaciones" array gives an empty list, and entries that are not objects are
         * dropped by objetos.
         */
        json.optJSONArray("cotizaciones").objetos().map(::parsear)
    }

    /** Trae el detalle completo (encabezado + líneas) de una cotización existente. */
    suspend fun obtener(id: Int) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/$id"))
            .get().build()
        // getJSONObject throws JSONException if the reply has no "cotizacion" object, and that
        // error is not wrapped in ApiException.
        parsear(ejecutar(request).getJSONObject("cotizacion"))
    }

    /** Guarda (crea si `id == null`, edita si no) una cotización completa
     *  (encabezado + líneas) y devuelve la versión que responde el servidor. */
    suspend fun guardar(id: Int?, datos: DatosCotizacion) = withContext(Dispatchers.IO) {
        // Null ids and dates are put as JSONObject.NULL because org.json drops a key when it is
        // put with a Kotlin null.
        val cuerpoJson = JSONObject()
            .put("clienteNombre", datos.clienteNombre)
            .put("clienteTelefono", datos.clienteTelefono)
            .put("clienteDocumento", datos.clienteDocumento)
            .put("personaId", datos.personaId ?: JSONObject.NULL)
            .put("eventoNombre", datos.eventoNombre)
            .put("eventoFecha", datos.eventoFecha ?: JSONObject.NULL)
            .put("eventoLugar", datos.eventoLugar)
            .put("eventoPersonas", datos.eventoPersonas)
            .put("validezDias", datos.validezDias)
            .put("descuento", datos.descuento)
            .put("notas", datos.notas)
            .put(
                "lineas",
                JSONArray().apply {
                    // Only the four input fields of each line are sent. The per-line total read by
                    // parsear comes from the reply.
                    datos.lineas.forEach { linea ->
                        put(
                            JSONObject()
                                .put("articuloId", linea.articuloId ?: JSONObject.NULL)
                                .put("descripcion", linea.descripcion)
                                .put("cantidad", linea.cantidad)
                                .put("precio", linea.precio)
                        )
                    }
                }
            )

        val cuerpo = cuerpoJson.toString().toRequestBody(JSON)
        // For example, a null id sends POST to ".../api/cotizaciones/", and id 7 sends PUT to
        // ".../api/cotizaciones/7".
        val request = if (id == null) {
            Request.Builder()
                .url(FiushHttpClient.urlCompleta("$BASE/"))
                .post(cuerpo)
                .build()
        } else {
            Request.Builder()
                .url(FiushHttpClient.urlCompleta("$BASE/$id"))
                .put(cuerpo)
                .build()
        }
        parsear(ejecutar(request).getJSONObject("cotizacion"))
    }

    /** Cambia el estado de una cotización existente y devuelve la cotización actualizada. */
    suspend fun cambiarEstado(id: Int, estado: String) = withContext(Dispatchers.IO) {
        // The state change is a POST to "/{id}/estado" with a body of the form {"estado": value}.
        val cuerpo = JSONObject().put("estado", estado).toString().toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/$id/estado"))
            .post(cuerpo).build()
        parsear(ejecutar(request).getJSONObject("cotizacion"))
    }

    /**
     * For personaId, eventoPersonas and articuloId, has plus isNull keep absent or null apart from
     * 0, since optInt alone would return 0. Other fields default: numero to 0, validezDias to 15,
     * amounts to 0.0, and a blank eventoFecha to null.
     */
    private fun parsear(c: JSONObject): Cotizacion {
        // A reply without "estado" is treated as "pendiente".
        val estado = c.optString("estado", "pendiente")
        // Si no viene `estadoVisible`, se usa `estado`.
        return Cotizacion(
            id = c.getInt("id"),
            numero = c.optInt("numero", 0),
            numeroTexto = c.optString("numeroTexto"),
            estado = estado,
            estadoVisible = c.optStringOrNull("estadoVisible") ?: estado,
            clienteNombre = c.optString("clienteNombre"),
            clienteTelefono = c.optString("clienteTelefono"),
            eventoNombre = c.optString("eventoNombre"),
            eventoFecha = c.optStringOrNull("eventoFecha")?.takeIf { it.isNotBlank() },
            eventoPersonas = if (c.has("eventoPersonas") && !c.isNull("eventoPersonas")) c.optInt("eventoPersonas") else null,
            total = c.num("total"),
            emitidaEl = c.optStringOrNull("emitidaEl"),
            venceEl = c.optStringOrNull("venceEl"),
            clienteDocumento = c.optString("clienteDocumento"),
            personaId = if (c.has("personaId") && !c.isNull("personaId")) c.optInt("personaId") else null,
            eventoLugar = c.optString("eventoLugar"),
            validezDias = c.optInt("validezDias", 15),
            notas = c.optString("notas"),
            subtotal = c.num("subtotal"),
            descuento = c.num("descuento"),
            usuario = c.optStringOrNull("usuario"),
            lineas = c.optJSONArray("lineas").objetos().map { l ->
                LineaCotizacion(
                    // null = línea sin artículo asociado
                    articuloId = if (l.has("articuloId") && !l.isNull("articuloId")) l.optInt("articuloId") else null,
                    descripcion = l.optString("descripcion"),
                    cantidad = l.num("cantidad"),
                    precio = l.num("precio"),
                    total = l.num("total"),
                )
            },
        )
    }

    /**
     * execute blocks the thread, so this is only called inside the withContext(Dispatchers.IO)
     * blocks.
     */
    private fun ejecutar(request: Request): JSONObject {
        val respuesta = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val cuerpoJson = try {
            // use closes the response. A null body becomes "", and JSONObject("") throws, so it is
            // reported like any non-JSON reply.
            respuesta.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // Success is decided by the "ok" flag alone, not by the HTTP status code. A reply without
        // "ok" counts as a failure.
        if (!cuerpoJson.optBoolean("ok", false)) {
            // The server's "message" is used when present, otherwise a generic text.
            throw ApiException(cuerpoJson.optStringOrNull("message") ?: "Ocurrió un error inesperado.")
        }
        return cuerpoJson
    }

    // NaN o ausente -> 0.0
    private fun JSONObject.num(clave: String): Double = optDouble(clave, 0.0).takeIf { !it.isNaN() } ?: 0.0

    /**
     * For example, [{...}, 5, null] yields one object, and a null array yields an empty list.
     */
    private fun JSONArray?.objetos(): List<JSONObject> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }

    /**
     * Returns null for both a missing key and a JSON null, so callers can fall back with ?:, as
     * estadoVisible does with estado.
     */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null

    /**
     * This media type is set on the POST and PUT bodies in guardar and cambiarEstado.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
}
