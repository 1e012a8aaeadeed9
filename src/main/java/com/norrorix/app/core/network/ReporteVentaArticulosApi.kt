/*
 * Builds the consolidated per-article sales query from optional date, hour and search filters,
 * runs it synchronously on the IO dispatcher and turns the `articulos` array and `totales` object
 * into a ConsolidadoArticulos. Connection failures, unparseable bodies and replies without a true
 * `ok` become ApiException carrying a displayable message. Numeric fields that are missing default
 * to zero, so a partial reply still produces a complete result.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Cliente de la API `/api/reporte-venta-articulos`: Reporte de Venta de Artículos con
 * consolidado por artículo (GET), con OkHttp + org.json.
 */
object ReporteVentaArticulosApi {

    /**
     * Thrown by consolidado for connection, parsing or `ok`=false failures.
     */
    class ApiException(message: String) : Exception(message)

    /**
     * Pide al servidor el consolidado agrupado por artículo en el rango/filtros indicados.
     * Réplica de GET `/api/reporte-venta-articulos/consolidado`.
     */
    suspend fun consolidado(
        desde: String?,
        hasta: String?,
        buscar: String?,
        horaDesde: String?,
        horaHasta: String?,
    ): ConsolidadoArticulos = withContext(Dispatchers.IO) {
        val base = "/api/reporte-venta-articulos/consolidado"
        /**
         * urlCompleta joins the path to the configured base; toHttpUrl throws
         * IllegalArgumentException if the result is not a valid http or https URL.
         */
        val httpUrl = FiushHttpClient.urlCompleta(base).toHttpUrl().newBuilder().apply {
            // Null or blank filters are left out entirely rather than sent empty, e.g. buscar "  "
            // adds nothing, while hora_desde "08:00" is percent-encoded by addQueryParameter as
            // hora_desde=08%3A00.
            if (!desde.isNullOrBlank()) addQueryParameter("desde", desde)
            if (!hasta.isNullOrBlank()) addQueryParameter("hasta", hasta)
            if (!buscar.isNullOrBlank()) addQueryParameter("buscar", buscar)
            if (!horaDesde.isNullOrBlank()) addQueryParameter("hora_desde", horaDesde)
            if (!horaHasta.isNullOrBlank()) addQueryParameter("hora_hasta", horaHasta)
        }.build()

        val request = Request.Builder().url(httpUrl).get().build()

        /**
         * Only IOException is mapped here; other exceptions from execute propagate.
         */
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }

        val json = try {
            // The response is closed by `use` even on failure; the status code is not checked, so
            // an error page that is not JSON lands in the catch below.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        /**
         * Absent `ok` is treated as failure; a blank `message` is replaced by the generic text.
         */
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optString("message").ifBlank { "No se pudo cargar el reporte." })
        }

        /**
         * Both sections are optional: without `articulos` the list is empty, and without `totales`
         * every total is zero.
         */
        val arrArticulos = json.optJSONArray("articulos")
        val arrTotales = json.optJSONObject("totales")

        val lista = buildList {
            if (arrArticulos != null) {
                for (i in 0 until arrArticulos.length()) {
                    // getJSONObject throws JSONException if an element is not an object, and this
                    // happens outside the try blocks.
                    val o = arrArticulos.getJSONObject(i)
                    // org.json's optDouble also accepts numeric strings such as "12.5"; anything
                    // unparseable or missing becomes 0.0, and `costo_conocido` defaults to false.
                    add(
                        ArticuloVendido(
                            articuloId = if (o.has("articulo_id") && !o.isNull("articulo_id")) {
                                o.get("articulo_id").toString() // número o cadena → cadena
                            } else null,
                            nombre = o.optString("nombre"),
                            registros = o.optDouble("registros", 0.0),
                            cantidad = o.optDouble("cantidad", 0.0),
                            subtotalSinIva = o.optDouble("subtotal_sin_iva", 0.0),
                            valorIva = o.optDouble("valor_iva", 0.0),
                            totalVendido = o.optDouble("total_vendido", 0.0),
                            costoTotal = o.optDouble("costo_total", 0.0),
                            ganancia = o.optDouble("ganancia", 0.0),
                            margenPct = o.optDouble("margen_pct", 0.0),
                            costoConocido = o.optBoolean("costo_conocido", false),
                        )
                    )
                }
            }
        }

        /**
         * Substituting an empty object lets every opt call below fall back to its zero default.
         */
        val t = arrTotales ?: JSONObject()
        val totales = TotalesArticulos(
            articulos = t.optInt("articulos", 0),
            cantidad = t.optDouble("cantidad", 0.0),
            totalVendido = t.optDouble("total_vendido", 0.0),
            costoTotal = t.optDouble("costo_total", 0.0),
            ganancia = t.optDouble("ganancia", 0.0),
            margenPct = t.optDouble("margen_pct", 0.0),
            articulosSinCosto = t.optInt("articulos_sin_costo", 0),
        )

        /**
         * The list keeps the server's order; totals are taken as sent and not recomputed from the
         * list.
         */
        ConsolidadoArticulos(lista, totales)
    }

}
