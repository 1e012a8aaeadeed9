/*
 * Wraps the /api/roles/ endpoints. Each public suspend function builds an OkHttp request with
 * FiushHttpClient.urlCompleta, runs it on Dispatchers.IO through ejecutar, and maps the JSON reply
 * into Rol, EventoCatalogo, PersonaRol or CambioMigracion values. ejecutar is the single gate for
 * every call: it turns connection failures, unparseable bodies and replies whose "ok" flag is not
 * true into LobbyApi.ApiException. Parsing goes through objetos and textos, which skip missing
 * arrays and odd entries instead of failing, so a partial reply yields empty lists rather than an
 * error.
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

// Cliente de /api/roles/: roles, catálogo de eventos, excepciones por usuario y reporte de migración.
object RolesApi {
    /**
     * Content type for every request body sent here, including the empty object posted by
     * cerrarAvisoMigracion.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // Carga roles, catálogo de eventos, usuarios con sus excepciones y el reporte de migración.
    suspend fun cargar(): DatosRoles = withContext(Dispatchers.IO) {
        val solicitud = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/roles/"))
            .get()
            .build()
        // The body has already passed the ok check in ejecutar, and each section below is read
        // with opt* calls, so an absent key gives an empty list instead of an exception.
        val cuerpo = ejecutar(solicitud)

        val roles = objetos(cuerpo.optJSONArray("roles")).map { leerRol(it) }

        val eventos = objetos(cuerpo.optJSONArray("eventos")).map {
            EventoCatalogo(
                clave = it.optString("clave"),
                etiqueta = it.optString("etiqueta"),
                grupo = it.optString("grupo"),
                dependeDe = it.optString("depende_de"),
                modulo = it.optString("modulo"),
            )
        }

        val usuarios = objetos(cuerpo.optJSONArray("usuarios")).map {
            // activo defaults to true when the key is missing, and mas and menos become empty
            // lists when their arrays are absent.
            PersonaRol(
                id = it.optInt("id"),
                username = it.optString("username"),
                rol = it.optString("rol"),
                activo = it.optBoolean("activo", true),
                mas = textos(it.optJSONArray("eventos_mas")),
                menos = textos(it.optJSONArray("eventos_menos")),
            )
        }

        // El reporte de la migración puede no venir en la respuesta.
        val migracion = cuerpo.optJSONObject("migracion")
        // With no migracion object, objetos receives null and cambios is empty, so DatosRoles is
        // still built.
        val cambios = objetos(migracion?.optJSONArray("roles")).map {
            CambioMigracion(
                etiqueta = it.optString("etiqueta"),
                agregados = textos(it.optJSONArray("agregados")),
                quitados = textos(it.optJSONArray("quitados")),
            )
        }

        DatosRoles(roles, eventos, usuarios, cambios)
    }

    // Crea un rol nuevo con la lista de eventos vacía.
    suspend fun crear(etiqueta: String): Rol = withContext(Dispatchers.IO) {
        val cuerpoJson = JSONObject().put("etiqueta", etiqueta).put("eventos", JSONArray()).toString()
        val solicitud = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/roles/"))
            .post(cuerpoJson.toRequestBody(JSON))
            .build()
        val respuesta = ejecutar(solicitud)
        // Unlike the opt* reads, getJSONObject throws JSONException if the reply lacks "rol", and
        // that error is not wrapped in ApiException.
        leerRol(respuesta.getJSONObject("rol"))
    }

    // Guarda nombre + conjunto de eventos de un rol.
    suspend fun actualizar(id: Int, etiqueta: String, eventos: List<String>): Rol =
        withContext(Dispatchers.IO) {
            // Sends the complete event list rather than a difference, so an empty list is sent as
            // [].
            val cuerpoJson = JSONObject()
                .put("etiqueta", etiqueta)
                .put("eventos", JSONArray(eventos))
                .toString()
            val solicitud = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/roles/$id"))
                .patch(cuerpoJson.toRequestBody(JSON))
                .build()
            val respuesta = ejecutar(solicitud)
            leerRol(respuesta.getJSONObject("rol"))
        }

    // Elimina un rol.
    suspend fun eliminar(id: Int) = withContext(Dispatchers.IO) {
        val solicitud = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/roles/$id"))
            .delete()
            .build()
        // The reply JSON is discarded, and only a failure surfaces, as an exception from ejecutar.
        ejecutar(solicitud)
        // Makes the block's result Unit instead of the JSONObject returned by ejecutar.
        Unit
    }

    // Guarda las excepciones (+eventos / -eventos) de un usuario y devuelve las que quedaron.
    suspend fun guardarExcepciones(
        usuarioId: Int,
        mas: List<String>,
        menos: List<String>,
    ): Pair<List<String>, List<String>> = withContext(Dispatchers.IO) {
        val cuerpoJson = JSONObject()
            .put("mas", JSONArray(mas))
            .put("menos", JSONArray(menos))
            .toString()
        val solicitud = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/roles/usuarios/$usuarioId/excepciones"))
            .patch(cuerpoJson.toRequestBody(JSON))
            .build()
        val respuesta = ejecutar(solicitud)
        val ex = respuesta.optJSONObject("excepciones")
        // If "excepciones" is absent, both sides of the pair come back empty; the lists returned
        // are the ones read from the reply, not the ones sent.
        textos(ex?.optJSONArray("mas")) to textos(ex?.optJSONArray("menos"))
    }

    // Marca como visto el aviso de migración.
    suspend fun cerrarAvisoMigracion() = withContext(Dispatchers.IO) {
        val solicitud = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/roles/migracion/vista"))
            .post("{}".toRequestBody(JSON))
            .build()
        ejecutar(solicitud)
        Unit
    }

    // ── Lectura tolerante ──────────────────────────────────────────────────────────────────

    private fun leerRol(json: JSONObject) = Rol(
        id = json.optInt("id"),
        clave = json.optString("clave"),
        etiqueta = json.optString("etiqueta"),
        eventos = textos(json.optJSONArray("eventos")),
    )

    private fun objetos(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        val resultado = mutableListOf<JSONObject>()
        // Entries that are not objects are skipped, so [{...}, 3] yields a one-element list.
        for (i in 0 until array.length()) array.optJSONObject(i)?.let { resultado.add(it) }
        return resultado
    }

    private fun textos(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val resultado = mutableListOf<String>()
        for (i in 0 until array.length()) {
            val valor = array.optString(i)
            // Entries that read as empty are dropped, so ["a", ""] gives ["a"].
            if (valor.isNotEmpty()) resultado.add(valor)
        }
        return resultado
    }

    // Llamado HTTP sincrónico (se ejecuta en Dispatchers.IO) que devuelve el JSON de respuesta.
    // Errores de red y de servidor se traducen a ApiException.
    private fun ejecutar(request: Request): JSONObject {
        val respuesta = try {
            // execute() blocks the calling thread, so every caller wraps this in
            // withContext(Dispatchers.IO).
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            // sinRespuesta = true marks that no HTTP response arrived at all, which sets this case
            // apart from the server-side errors below.
            throw LobbyApi.ApiException(
                "No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true
            )
        }
        val json = try {
            // use closes the response even when parsing fails, and a missing body becomes an empty
            // string, which JSONObject rejects, so it is reported as an unexpected reply.
            respuesta.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }
        // The HTTP status is not checked: success depends only on the body's ok flag, which
        // defaults to false, so {"message":"x"} throws ApiException("x").
        if (!json.optBoolean("ok", false)) {
            val msg = json.optString("message").ifBlank { "Ocurrió un error inesperado." }
            throw LobbyApi.ApiException(msg)
        }
        return json
    }
}
