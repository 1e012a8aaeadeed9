/*
 * Fetches the people report in one blocking OkHttp call on the IO dispatcher, parses the body with
 * org.json and maps every entry of `personas` to a PersonaReporte. Connection failures,
 * unparseable bodies and replies whose `ok` is not true all surface as ApiException with a message
 * meant for the user. The private extensions texto and bool smooth over fields that may arrive as
 * numbers, strings, booleans or JSON null.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Consume el API del reporte “Personas”.
 *
 *     → GET {...}/api/personas/?buscar=&limit=5000&solo_activos=0
 *     ← { ok: true, personas: [ { id, nombre, nit, municipio, credito,
 *                                 tipo, ..., fiscal: { responsabilidades } } ] }
 *
 * De `fiscal` se toman como responsabilidades las claves cuyo valor está activo.
 */
object ReportePersonasApi {

    /**
     * Only thrown for the three failure paths of listar; the message is shown as is.
     */
    class ApiException(message: String) : Exception(message)

    /** Lee todas las personas del servidor en un solo JSON. */
    suspend fun listar(): List<PersonaReporte> = withContext(Dispatchers.IO) {
        val ruta = "/api/personas/?buscar=&limit=5000&solo_activos=0"
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta(ruta))
            .get()
            .build()

        /**
         * Only IOException is translated; any other exception from execute propagates unchanged.
         */
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }

        val json = try {
            // `use` closes the response even when parsing throws; a missing body becomes "" so
            // JSONObject fails and is reported as an unexpected reply, and the HTTP status is
            // never inspected, so only the body decides.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        /**
         * A missing `ok` counts as false; a missing or blank `message` falls back to the generic
         * text.
         */
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optString("message").ifBlank { "No se pudo cargar el reporte." })
        }

        /**
         * A missing `personas` array yields an empty list rather than an error.
         */
        val arr = json.optJSONArray("personas") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Responsibilities are the keys of `fiscal` whose value reads as true through bool,
            // e.g. {"iva":1,"rst":"0"} gives ["iva"]; no `fiscal` object gives an empty list.
            val fiscal = o.optJSONObject("fiscal")
            val responsabilidades = fiscal
                ?.keys()
                ?.asSequence()
                ?.filter { fiscal.bool(it) }
                ?.toList()
                ?: emptyList()

            // `id` is required: getInt throws JSONException when it is absent or not numeric,
            // outside the try blocks; `activo` defaults to true while the other flags default to
            // false.
            PersonaReporte(
                id = o.getInt("id"),
                nombre = o.texto("nombre"),
                tipoDocumento = o.texto("tipo_documento"),
                nit = o.texto("nit"),
                telefono = o.texto("telefono"),
                email = o.texto("email"),
                direccion = o.texto("direccion"),
                municipio = o.texto("municipio"),
                nombreComercial = o.texto("nombre_comercial"),
                tipo = o.optInt("tipo", 0),
                esCliente = o.bool("escliente", false),
                esProveedor = o.bool("esproveedor", false),
                credito = o.bool("credito", false),
                activo = o.bool("activo", true),
                fiscal = responsabilidades
            )
        }
    }

    /**
     * Absent or JSON-null fields become "", and non-string values are stringified, so a numeric
     * nit 900123 becomes "900123".
     */
    private fun JSONObject.texto(nombre: String): String =
        if (has(nombre) && !isNull(nombre)) get(nombre).toString() else ""

    /** Lee un flag 1/0 serializado como bool/int/string. */
    private fun JSONObject.bool(nombre: String, porDefecto: Boolean = false): Boolean =
        when (val v = opt(nombre)) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", ignoreCase = true)
            else -> porDefecto
        }
}
