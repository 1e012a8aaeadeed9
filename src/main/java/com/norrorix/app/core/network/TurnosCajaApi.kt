package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Estado de turnos de caja del punto de venta. GET /api/turnos_caja/ para el estado
 * completo; POST /api/turnos_caja/{abrir|base|retiro|cerrar} para las operaciones; POST
 * /api/turnos_caja/{id}/imprimir para reintentar el ticket.
 *
 * Adapter delgado: acá solo se parsea el JSON de respuesta. Los errores se reportan con
 * [ApiException].
 */
object TurnosCajaApi {
    
    class ApiException(message: String, val sinRespuesta: Boolean = false) : Exception(message)

    /**
     * No trailing slash, so every path appended to it starts with "/". estado() adds its own "/".
     */
    private const val BASE = "/api/turnos_caja"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * GET /api/turnos_caja/ → estado completo para el POS.
     *
     * @return [EstadoTurnos] con el turno abierto (si hay) y los turnos cerrados.
     *         Lanza [ApiException].
     */
    suspend fun estado(): EstadoTurnos = withContext(Dispatchers.IO) {
        val json = pedir(
            Request.Builder().url(FiushHttpClient.urlCompleta("$BASE/")).get().build()
        )
        val cerradosArr = json.optJSONArray("cerrados")
        val turnoObj = json.optJSONObject("turno")
        // An absent or null "turno" means no open shift, so turno is null. Any list entry that is
        // not an object throws JSONException from getJSONObject.
        val propio = turnoObj?.let { parsearTurno(it) }
        val total = cerradosArr?.length() ?: 0
        // The !! cannot fail here: when "cerrados" is absent, total is 0 and map runs no
        // iterations.
        val cerrados = (0 until total).map { parsearTurno(cerradosArr!!.getJSONObject(it)) }
        EstadoTurnos(turno = propio, cerrados = cerrados)
    }

    /**
     * GET /api/turnos_caja/abierto → consulta si hay un turno abierto.
     *
     * @return true si la caja está abierta. Lanza [ApiException].
     */
    suspend fun hayTurnoAbierto(): Boolean = withContext(Dispatchers.IO) {
        val json = pedir(
            Request.Builder().url(FiushHttpClient.urlCompleta("$BASE/abierto")).get().build()
        )
        json.optBoolean("abierto", false)
    }

    /**
     * GET /api/turnos_caja/{id} → detalle completo de un turno.
     *
     * @return [Turno] completo con resumen por método y movimientos. Lanza [ApiException].
     */
    suspend fun detalle(turnoId: Int): Turno = withContext(Dispatchers.IO) {
        val json = pedir(
            Request.Builder().url(FiushHttpClient.urlCompleta("$BASE/$turnoId")).get().build()
        )
        parsearTurno(json.getJSONObject("turno"))
    }

    /** POST /api/turnos_caja/abrir → abrir con base y nota. Lanza [ApiException]. */
    suspend fun abrir(saldoInicial: Double, nota: String): Turno {
        val body = JSONObject().put("saldoInicial", saldoInicial).put("nota", nota)
        return enviar("/abrir", body)
    }

    /** POST /api/turnos_caja/base → sumar base. Lanza [ApiException]. */
    suspend fun sumarBase(monto: Double, nota: String): Turno {
        val body = JSONObject().put("monto", monto).put("nota", nota)
        return enviar("/base", body)
    }

    /** POST /api/turnos_caja/retiro → retiro de efectivo de la caja. Lanza [ApiException]. */
    suspend fun retirar(monto: Double, nota: String): Turno {
        val body = JSONObject().put("monto", monto).put("nota", nota)
        return enviar("/retiro", body)
    }

    /**
     * POST /api/turnos_caja/cerrar → cerrar con conteo declarado.
     *
     * @param declarado monto declarado por clave de método.
     * @param imprimir  si se emite el ticket de cierre.
     * Lanza [ApiException].
     */
    suspend fun cerrar(declarado: Map<String, Double>, nota: String, imprimir: Boolean): Turno {
        val declaradoJson = JSONObject()
        // Each method key is copied as-is. An empty map sends "declarado": {}.
        declarado.forEach { (clave, monto) -> declaradoJson.put(clave, monto) }
        val body = JSONObject()
            .put("declarado", declaradoJson)
            .put("nota", nota)
            .put("imprimir", imprimir)
        return enviar("/cerrar", body)
    }

    /**
     * POST /api/turnos_caja/{id}/imprimir → reintenta el ticket.
     *
     * @return Par (huboImpresora, lugar). Lanza [ApiException].
     */
    suspend fun imprimir(turnoId: Int): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/$turnoId/imprimir"))
            .post(ByteArray(0).toRequestBody())
            .build()
        val json = pedir(request)
        // When "hay_impresora" is absent it is taken as true. "lugar" is null when absent or JSON
        // null.
        json.optBoolean("hay_impresora", true) to json.optStringOrNull("lugar")
    }

    /** POST común de las operaciones que devuelven el turno actualizado. Lanza [ApiException]. */
    private suspend fun enviar(ruta: String, cuerpo: JSONObject): Turno = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because pedir blocks on execute().
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE$ruta"))
            .post(cuerpo.toString().toRequestBody(JSON))
            .build()
        parsearTurno(pedir(request).getJSONObject("turno"))
    }

    /** Ejecuta un request y devuelve el JSON con resultado; traduce fallas a [ApiException]. */
    private fun pedir(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            // Only IOException sets sinRespuesta, so callers can tell "no server reached" apart
            // from a server that answered with an error.
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val body = try {
            // The response is closed by use() once the body is read. A missing body becomes "",
            // which JSONObject rejects below, so it ends up as the same "inesperada" ApiException.
            response.use { it.body?.string().orEmpty() }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // A missing or false "ok" counts as failure even on HTTP 200. The server's "message" is
        // shown when present, otherwise the generic text.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optStringOrNull("message") ?: "No se pudo completar la operación.")
        }
        return json
    }

    /** Construye un [Turno] completo desde su JSON. */
    private fun parsearTurno(json: JSONObject): Turno {
        val resumenObj = json.optJSONObject("resumen")
        val declaradoArr = json.optJSONArray("declarado")
        val movimientos = json.optJSONArray("cambiosPosteriores")
        // Money fields default to 0.0, but totalSistemaCierre stays null when absent or JSON null,
        // keeping "not closed" distinct from a zero total. An absent "resumen" leaves resumen
        // null.
        return Turno(
            id = json.getInt("id"),
            abiertoEn = json.optStringOrNull("abiertoEn"),
            abiertoPor = json.optStringOrNull("abiertoPor"),
            cerradoEn = json.optStringOrNull("cerradoEn"),
            totalSistema = json.optDouble("totalSistema", 0.0),
            totalUsuario = json.optDouble("totalUsuario", 0.0),
            diferencia = json.optDouble("diferencia", 0.0),
            resumen = resumenObj?.let { parsearResumen(it) },
            declarado = (0 until (declaradoArr?.length() ?: 0)).map { i ->
                val d = declaradoArr!!.getJSONObject(i)
                // optString gives "" for a missing "metodo", so entries are never dropped.
                DeclaracionTurno(d.optString("metodo"), d.optDouble("monto", 0.0))
            },
            totalSistemaCierre = if (json.has("totalSistemaCierre") && !json.isNull("totalSistemaCierre"))
                json.optDouble("totalSistemaCierre") else null,
            ajustado = json.optBoolean("ajustado", false),
            cambiosPosteriores = (0 until (movimientos?.length() ?: 0)).map { i ->
                val c = movimientos!!.getJSONObject(i)
                // A blank "motivo" is stored as null, so callers only test for null.
                CambioPosterior(
                    tipo = c.optString("tipo"),
                    documentoId = c.optInt("documentoId"),
                    anuladaEn = c.optStringOrNull("anuladaEn"),
                    anuladaPor = c.optStringOrNull("anuladaPor"),
                    motivo = c.optStringOrNull("motivo")?.takeIf { it.isNotBlank() },
                    efecto = c.optDouble("efecto", 0.0),
                )
            },
        )
    }

    /**
     * Builds the per-method summary. Absent "porMetodo" or "movimientos" give empty lists, and
     * numbers default to 0.0.
     */
    private fun parsearResumen(json: JSONObject): ResumenTurno {
        val metodosArr = json.optJSONArray("porMetodo")
        val movsArr = json.optJSONArray("movimientos")
        return ResumenTurno(
            base = json.optDouble("base", 0.0),
            retiros = json.optDouble("retiros", 0.0),
            gastosEfectivo = json.optDouble("gastosEfectivo", 0.0),
            porMetodo = (0 until (metodosArr?.length() ?: 0)).map { i ->
                val m = metodosArr!!.getJSONObject(i)
                MetodoTurno(
                    slug = m.optString("slug"),
                    nombre = m.optString("nombre"),
                    esEfectivo = m.optBoolean("esEfectivo", false),
                    ventas = m.optDouble("ventas", 0.0),
                    abonoCredito = m.optDouble("abonoCredito", 0.0),
                    anticipos = m.optDouble("anticipos", 0.0),
                    devolucionCompra = m.optDouble("devolucionCompra", 0.0),
                    compras = m.optDouble("compras", 0.0),
                    abonoProveedor = m.optDouble("abonoProveedor", 0.0),
                    sistema = m.optDouble("sistema", 0.0),
                )
            },
            totalSistema = json.optDouble("totalSistema", 0.0),
            movimientos = (0 until (movsArr?.length() ?: 0)).map { i ->
                val mov = movsArr!!.getJSONObject(i)
                MovimientoTurno(
                    tipo = mov.optString("tipo"),
                    monto = mov.optDouble("monto", 0.0),
                    nota = mov.optStringOrNull("nota"),
                )
            },
        )
    }

    /**
     * Yields Kotlin null for a key that is absent or JSON null, rather than optString's fallback
     * text.
     */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null
}
