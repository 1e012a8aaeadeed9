package com.norrorix.app.core.network

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Pago de la renovación de la licencia desde Android. El servidor crea la orden y la app recibe
 * el enlace del checkout (y, si viene, su QR).
 */
object PagosLicenciaApi {

    private val JSON = "application/json; charset=utf-8".toMediaType()

    class ApiException(message: String) : Exception(message)

    /**
     * La orden creada por el servidor: referencia para identificarla, datos a mostrar (plan, monto
     * y días), el enlace para abrir el checkout en el navegador y, cuando llega, su QR ya armado.
     */
    data class Orden(
        val referencia: String,
        val planNombre: String,
        val montoCentavos: Long,
        val moneda: String,
        val diasComprados: Int,
        val urlCheckout: String,
        val qr: QrDibujo?,
    )

    /**
     * Pide al servidor una orden de renovación para el plan indicado.
     */
    suspend fun crearOrdenRenovacion(plan: String): Orden =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("plan", plan)
                .toString()
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/pagos-sistema/orden"))
                .post(body)
                .build()
            // Throws ApiException on network failure, an unparseable body or ok not true, so
            // callers only see readable messages.
            val data = ejecutar(req)
            val orden = data.optJSONObject("orden")
                ?: throw ApiException("El servidor no devolvió la orden de pago.")
            val checkout = orden.optString("checkout_url")
            // optString gives an empty string for a missing field, so an order without a link is
            // rejected here.
            if (checkout.isBlank()) {
                throw ApiException("La orden llegó sin enlace de pago.")
            }
            // The other fields fall back to empty, zero or COP when absent.
            Orden(
                referencia = orden.optString("reference"),
                planNombre = orden.optString("plan_nombre"),
                montoCentavos = orden.optLong("amount_in_cents"),
                moneda = orden.optString("currency", "COP"),
                diasComprados = orden.optInt("days_purchased"),
                urlCheckout = checkout,
                qr = QrDibujo.desdeDataUri(orden.optString("checkout_qr")),
            )
        }

    /**
     * This is a blocking call and is only used inside the IO context above.
     */
    private fun ejecutar(req: Request): JSONObject {
        val respuesta = try {
            // Only IOException is mapped here. Replies with any HTTP status are still parsed, and
            // their ok and message fields decide the outcome.
            FiushHttpClient.obtenerCliente().newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        val data = try {
            // A missing body becomes an empty string, which fails parsing and is reported as an
            // unexpected reply.
            JSONObject(respuesta.body?.string().orEmpty())
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        if (!data.optBoolean("ok", false)) {
            // A JSON null message falls back to the generic text.
            val mensaje = if (data.has("message") && !data.isNull("message")) {
                data.getString("message")
            } else {
                "No se pudo preparar el pago de la licencia."
            }
            throw ApiException(mensaje)
        }
        return data
    }
}
