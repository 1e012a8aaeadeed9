package com.norrorix.app.core.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Consulta del saldo a favor (pago anticipado) de un cliente.
 *
 * - Solo se consulta si el local tiene el módulo "pago_anticipado". Si no lo
 *   tiene, o el cliente está vacío, retorna 0 de inmediato sin tocar la red.
 * - Tolera el backend caído o una respuesta sin `ok`: siempre retorna 0,
 *   jamás una excepción.
 */
object PagoAnticipadoApi {

    suspend fun saldoDe(clienteNombre: String?): Double = withContext(Dispatchers.IO) {
        val cliente = clienteNombre?.trim() ?: ""
        // A name of only spaces counts as empty; both checks run before any network call.
        if (cliente.isEmpty() || !Permisos.tieneModulo("pago_anticipado")) return@withContext 0.0
        // Any failure here, whether connection, URL or JSON parsing, yields 0.0 instead of an
        // exception.
        runCatching {
            val url = FiushHttpClient.urlCompleta("/api/pago_anticipado/saldo").toHttpUrl()
                .newBuilder().addQueryParameter("cliente", cliente).build()
            val request = Request.Builder().url(url).get().build()
            val json = JSONObject(FiushHttpClient.obtenerCliente().newCall(request).execute().body?.string() ?: "")
            // A missing ok or saldo also gives 0.
            if (!json.optBoolean("ok", false)) 0.0 else json.optDouble("saldo", 0.0)
        }.getOrDefault(0.0)
    }
}
