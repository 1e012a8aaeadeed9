/*
 * Downloads the active product catalog from the server and turns the JSON reply into
 * ArticuloResumen items. descargarCatalogo builds a GET URL from FiushHttpClient's base path plus
 * filter and limit parameters, then hands the request to ejecutar. ejecutar returns the parsed
 * object only when its "ok" flag is true. A lost connection, an unreadable body or a reply without
 * ok all surface as ApiException with a user-facing message. parsearArticulo then maps each entry
 * of the "articulos" array.
 */
package com.norrorix.app.core.network

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONObject

// Consultas al catalogo de articulos
object ArticulosApi {

    // Baja el catalogo de productos activos
    suspend fun descargarCatalogo(limit: Int = 5000): List<ArticuloResumen> =
        withContext(Dispatchers.IO) {
            val url = FiushHttpClient.urlCompleta("/api/articulos/").toHttpUrl().newBuilder()
                .addQueryParameter("solo_activos", "1")
                .addQueryParameter("tipo_articulo", "producto")
                .addQueryParameter("limit", limit.toString())
                .build()

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val respuesta = ejecutar(request)
            // A missing or non-array "articulos" key throws JSONException here, not ApiException.
            val arreglo = respuesta.getJSONArray("articulos")
            val lista = mutableListOf<ArticuloResumen>()
            for (i in 0 until arreglo.length()) {
                lista.add(parsearArticulo(arreglo.getJSONObject(i)))
            }
            lista
        }

    /**
     * id and nombre are required and throw if absent; precio_venta falls back to 0.0.
     */
    private fun parsearArticulo(json: JSONObject): ArticuloResumen {
        return ArticuloResumen(
            id = json.getInt("id"),
            nombre = json.getString("nombre"),
            precioVenta = json.optDouble("precio_venta", 0.0),
        )
    }

    // Ejecuta la llamada y regresa el JSON solo si el servidor dijo ok
    private fun ejecutar(request: Request): JSONObject {
        val response = try {
            // execute() blocks, which is why descargarCatalogo runs on Dispatchers.IO.
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (_: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }

        val json = try {
            // A null body becomes an empty string, which fails to parse and lands in the catch
            // below.
            JSONObject(response.body?.string().orEmpty())
        } catch (_: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        // A missing "ok" counts as failure; for example {"ok":false} with no message gives the
        // generic text.
        if (!json.optBoolean("ok", false)) {
            val mensaje = if (json.has("message") && !json.isNull("message")) {
                json.getString("message")
            } else {
                null
            }
            throw ApiException(mensaje ?: "Ocurrió un error inesperado.")
        }

        return json
    }

    class ApiException(message: String) : Exception(message)
}
