/*
 * Reads and updates the business configuration over HTTP with OkHttp, running each call on the IO
 * dispatcher. The shared helper pedir sends a request and turns connection failures, unparseable
 * bodies and `"ok": false` replies into LobbyApi.ApiException. It returns either the JSON root or
 * its "configuracion" object. leerVentasMoneda then pushes the currency fields into Moneda before
 * building the result. datosNegocio and obtenerParaCobro repeat the request and check steps
 * inline, and obtenerParaCobro also configures Moneda.
 */
package com.norrorix.app.core.network

import com.norrorix.app.core.moneda.Moneda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

object ConfiguracionApi {

    /**
     * Content type of the PATCH body sent by guardarVentasMoneda.
     */
    private val JSON_TIPO = "application/json; charset=utf-8".toMediaType()

    /** Lee la moneda/tasa del negocio, la fija en [Moneda] y devuelve la config. */
    suspend fun ventasMoneda(): ConfigVentasMoneda = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(FiushHttpClient.urlCompleta("/api/configuracion/")).get().build()
        leerVentasMoneda(pedir(request))
    }

    /**
     * PATCH parcial: solo manda los campos pasados explícitamente (no-null).
     * Después, sincroniza el servicio [Moneda] con la respuesta para que la app
     * refleje el cambio de inmediato.
     */
    suspend fun guardarVentasMoneda(
        propinaSugeridaPct: String? = null,
        monedaBase: String? = null,
        monedaDestino: String? = null,
        tasaCambio: String? = null,
        decimales: Pair<Boolean, Int?> = false to null,
    ): ConfigVentasMoneda = withContext(Dispatchers.IO) {
        // With every argument left at its default, the body is just `{}`.
        val body = JSONObject()
        propinaSugeridaPct?.let { body.put("propina_sugerida_pct", it) }
        monedaBase?.let { body.put("moneda_base", it) }
        monedaDestino?.let { body.put("moneda_destino", it) }
        tasaCambio?.let { body.put("tasa_cambio", it) }
        // The flag in first decides whether the key is sent at all. For example, `true to 2` sends
        // "2", `true to null` sends an empty string, and `false to 5` omits the key.
        if (decimales.first) body.put("decimales", decimales.second?.toString() ?: "")
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/configuracion/"))
            .patch(body.toString().toRequestBody(JSON_TIPO))
            .build()
        leerVentasMoneda(pedir(request))
    }

    /** Tasa sugerida (solo lectura). */
    suspend fun tasaSugerida(base: String, destino: String): TasaSugerida = withContext(Dispatchers.IO) {
        // toHttpUrl throws IllegalArgumentException on a malformed base URL, and this happens
        // outside pedir's error mapping.
        val url = FiushHttpClient.urlCompleta("/api/configuracion/tasa_sugerida").toHttpUrl().newBuilder()
            .addQueryParameter("base", base)
            .addQueryParameter("destino", destino)
            .build()
        val request = Request.Builder().url(url).get().build()
        // conRaiz is true because tasa, fuente and fecha are read from the top level rather than
        // from "configuracion".
        val raiz = pedir(request, conRaiz = true)
        // A NaN tasa falls back to 0.0. A JSON null fecha becomes "" because optString would
        // return the text "null".
        TasaSugerida(
            tasa = raiz.optDouble("tasa", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            fuente = raiz.optString("fuente"),
            fecha = if (raiz.isNull("fecha")) "" else raiz.optString("fecha"),
        )
    }

    /**
     * Moneda receives the raw values, while the returned object applies defaults. When moneda_base
     * is missing, Moneda gets "" but the result says "COP".
     */
    private fun leerVentasMoneda(c: JSONObject): ConfigVentasMoneda {
        Moneda.configurar(
            monedaBase = c.optString("moneda_base"),
            monedaDestino = c.optString("moneda_destino"),
            tasaCambio = c.optDouble("tasa_cambio", 1.0),
            decimales = if (c.has("decimales") && !c.isNull("decimales")) c.optInt("decimales") else null,
        )
        return ConfigVentasMoneda(
            propinaSugeridaPct = c.optDouble("propina_sugerida_pct", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            monedaBase = c.optString("moneda_base").ifBlank { "COP" },
            monedaDestino = c.optString("moneda_destino").ifBlank { "COP" },
            tasaCambio = c.optDouble("tasa_cambio", 1.0).takeIf { !it.isNaN() } ?: 1.0,
            decimales = if (c.has("decimales") && !c.isNull("decimales")) c.optInt("decimales") else null,
        )
    }

    /**
     * The HTTP status is not checked, so only the body's "ok" flag decides success. A 500 reply
     * with `{"ok":false,"message":"X"}` throws with message X, and a non-JSON body takes the
     * generic branch.
     */
    private fun pedir(request: Request, conRaiz: Boolean = false): JSONObject {
        val json = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute().use { response ->
                JSONObject(response.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            // sinRespuesta marks the case where the server was never reached.
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }
        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message").ifBlank { "Ocurrió un error inesperado." })
        }
        // getJSONObject throws JSONException when "configuracion" is missing, and that exception
        // propagates unmapped.
        return if (conRaiz) json else json.getJSONObject("configuracion")
    }

    suspend fun datosNegocio(): DatosNegocio = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(FiushHttpClient.urlCompleta("/api/configuracion/")).get().build()
        val json = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute().use { response ->
                JSONObject(response.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }
        if (!json.optBoolean("ok", false)) {
            // The fallback text applies only when "message" is absent. A present but blank message
            // is passed as is, unlike pedir, which uses ifBlank.
            throw LobbyApi.ApiException(json.optString("message", "Ocurrió un error inesperado."))
        }
        val config = json.getJSONObject("configuracion")
        DatosNegocio(
            nombre = config.texto("negocio_nombre"),
            nit = config.texto("negocio_nit"),
            pie = config.texto("negocio_pie"),
        )
    }

    /**
     * GET `/api/configuracion/` para la fase de cobro: fija [Moneda] y devuelve la
     * propina sugerida y el manejo de documentos.
     */
    suspend fun obtenerParaCobro(): ConfiguracionCobro = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(FiushHttpClient.urlCompleta("/api/configuracion/")).get().build()
        // Executing the call apart from reading the body separates connection errors from parse
        // errors. An IOException while reading the body gets the generic message.
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try {
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message", "Ocurrió un error inesperado."))
        }
        val config = json.getJSONObject("configuracion")
        Moneda.configurar(
            monedaBase = config.optString("moneda_base"),
            monedaDestino = config.optString("moneda_destino"),
            tasaCambio = config.optDouble("tasa_cambio", 1.0),
            decimales = if (config.has("decimales") && !config.isNull("decimales")) config.optInt("decimales") else null,
        )
        // The defaults here are 10.0 and "preguntar" when the keys are absent, whereas
        // ventasMoneda defaults the tip to 0.0.
        ConfiguracionCobro(
            propinaSugeridaPct = config.optDouble("propina_sugerida_pct", 10.0),
            manejoDocumentos = config.optString("manejo_documentos", "preguntar"),
        )
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either case yields "" instead of
     * "null".
     */
    private fun JSONObject.texto(key: String): String = if (isNull(key)) "" else optString(key)
}
