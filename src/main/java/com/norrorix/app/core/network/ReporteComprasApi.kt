package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente del reporte de compras: patrón `pedir()` sobre OkHttp + org.json.
 *
 * Devoluciones y pagos son de SOLO LECTURA: este cliente no expone ninguna
 * operación que cree devoluciones o pagos.
 *
 * Las fallas de red y las respuestas no-ok se lanzan como `ApiException`.
 * Todas las llamadas corren en `Dispatchers.IO` (no bloquear Main).
 */
object ReporteComprasApi {

    private const val BASE = "/api/compras"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Error tipado de la API. [sinRespuesta] = la petición no llego o el
     *  servidor no respondio; [codigo] = codigo de negocio. */
    class ApiException(
        message: String,
        val codigo: String? = null,
        val sinRespuesta: Boolean = false
    ) : Exception(message)

    /**
     * Listado histórico. Los filtros `desde`/`hasta` nulos o en blanco se omiten.
     */
    suspend fun listar(desde: String?, hasta: String?): List<Compra> = withContext(Dispatchers.IO) {
        // The values are added through addQueryParameter, so OkHttp percent-encodes them.
        // toHttpUrl throws IllegalArgumentException on a malformed base URL, and that is not
        // turned into ApiException.
        val url = FiushHttpClient.urlCompleta("$BASE/").toHttpUrl().newBuilder().apply {
            if (!desde.isNullOrBlank()) addQueryParameter("desde", desde)
            if (!hasta.isNullOrBlank()) addQueryParameter("hasta", hasta)
        }.build()
        val request = Request.Builder().url(url).get().build()
        val res = pedir(FiushHttpClient.obtenerCliente(), request)
        // A missing "compras" array yields an empty list. The arr!! below runs only when arr is
        // non-null, because otherwise the range is empty.
        val arr = res.optJSONArray("compras")
        (0 until (arr?.length() ?: 0)).map { parsearCompra(arr!!.getJSONObject(it)) }
    }

    /** Detalle con renglones, pagos y devoluciones aplicadas. */
    suspend fun detalle(id: Int): DetalleCompra = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(FiushHttpClient.urlCompleta("$BASE/$id")).get().build()
        val res = pedir(FiushHttpClient.obtenerCliente(), request)
        // A response with ok == true but without a "compra" object throws JSONException here.
        parsearDetalle(res.getJSONObject("compra"))
    }

    /** Anula la compra indicando un motivo. Escritura. */
    suspend fun anular(id: Int, motivo: String): DetalleCompra = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/$id/anular"))
            .post(JSONObject().put("motivo", motivo).toString().toRequestBody(JSON))
            .build()
        // Escritura: sin reintento automatico ante una anulacion ya ejecutada.
        val res = pedir(FiushHttpClient.obtenerClienteSinReintentos(), request, esEscritura = true)
        parsearDetalle(res.getJSONObject("compra"))
    }

    // ── helpers ──

    /**
     * Ejecuta un request y devuelve el JSON ya verificado (`ok == true`). Toda
     * falla de red o respuesta no-ok se lanza como [ApiException] con su codigo
     * y mensaje del backend. Corre en el hilo llamador (IO).
     */
    private fun pedir(cliente: OkHttpClient, request: Request, esEscritura: Boolean = false): JSONObject {
        val response = try {
            cliente.newCall(request).execute()
        } catch (e: IOException) {
            // execute() threw before any response arrived, so sinRespuesta is always true here,
            // for reads and writes alike.
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try {
            // use() closes the response even when parsing fails. A missing body becomes "", which
            // is not valid JSON and so is reported as an unexpected response, not as a lost
            // connection.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            // Respondio pero el cuerpo no es JSON: se trata como respuesta
            // inesperada, no como desconexion. Escritura -> indeterminado.
            throw ApiException(
                "El servidor respondió de forma inesperada.",
                sinRespuesta = esEscritura
            )
        }
        // The HTTP status is never checked: only the body's "ok" flag decides. A missing "ok"
        // counts as a failure, and a JSON error body on a 4xx/5xx reaches this branch with its
        // codigo.
        if (!json.optBoolean("ok", false)) {
            // Fallo de NEGOCIO: el servidor SI respondio y rechazo. No es
            // "sin respuesta"; el code se conserva para mapear mensajes por codigo.
            throw ApiException(
                message = json.optStringOrNull("message") ?: "No se pudo completar la operación.",
                codigo = json.optStringOrNull("codigo")
            )
        }
        return json
    }

    /**
     * getInt("id") throws JSONException when id is missing or not numeric. That exception
     * propagates as is, not as ApiException.
     */
    private fun parsearCompra(c: JSONObject) = Compra(
        id = c.getInt("id"),
        proveedorNombre = c.optStringOrNull("proveedorNombre")?.takeIf { it.isNotBlank() },
        proveedorNit = c.optStringOrNull("proveedorNit")?.takeIf { it.isNotBlank() },
        subtotal = c.optDouble("subtotal", 0.0),
        iva = c.optDouble("iva", 0.0),
        total = c.optDouble("total", 0.0),
        pagado = c.optDouble("pagado", 0.0),
        saldo = c.optDouble("saldo", 0.0),
        nota = c.optStringOrNull("nota")?.takeIf { it.isNotBlank() },
        usuario = c.optStringOrNull("usuario"),
        anulada = c.optBoolean("anulada", false),
        anuladaEn = c.optStringOrNull("anuladaEn"),
        anuladaPor = c.optStringOrNull("anuladaPor"),
        anuladaMotivo = c.optStringOrNull("anuladaMotivo")?.takeIf { it.isNotBlank() },
        creadoEn = c.optStringOrNull("creadoEn"),
        articulos = if (c.has("articulos") && !c.isNull("articulos")) c.optInt("articulos") else null
    )

    /** Parsea el shape JSON del backend (`items`/`pagos`/`devoluciones` -> tipos Kotlin). */
    private fun parsearDetalle(c: JSONObject): DetalleCompra {
        val itemsArr = c.optJSONArray("items")
        val pagosArr = c.optJSONArray("pagos")
        val devArr = c.optJSONArray("devoluciones")
        return DetalleCompra(
            compra = parsearCompra(c),
            items = (0 until (itemsArr?.length() ?: 0)).map { i ->
                val x = itemsArr!!.getJSONObject(i)
                // nombre uses optString, so a missing name becomes "" rather than null, unlike the
                // other text fields.
                ItemCompraReporte(
                    nombre = x.optString("nombre"),
                    cantidad = x.optDouble("cantidad", 0.0),
                    costoUnitario = x.optDouble("costoUnitario", 0.0),
                    ivaPct = x.optDouble("ivaPct", 0.0),
                    subtotal = x.optDouble("subtotal", 0.0),
                    vence = x.optStringOrNull("vence")?.takeIf { it.isNotBlank() }
                )
            },
            pagos = (0 until (pagosArr?.length() ?: 0)).map { i ->
                val x = pagosArr!!.getJSONObject(i)
                PagoCuenta(metodo = x.optString("metodo"), monto = x.optDouble("monto", 0.0))
            },
            devoluciones = (0 until (devArr?.length() ?: 0)).map { i ->
                val x = devArr!!.getJSONObject(i)
                DevolucionAplicada(
                    devolucionId = x.optInt("devolucionId"),
                    monto = x.optDouble("monto", 0.0),
                    creadoEn = x.optStringOrNull("creadoEn")
                )
            }
        )
    }

    /** `optString` rellena con "" si el campo falta; aquí se distingue
     *  "ausente" de "vacío", por eso estos campos nulos usan esta versión. */
    private fun JSONObject.optStringOrNull(k: String): String? =
        if (has(k) && !isNull(k)) getString(k) else null
}
