package com.norrorix.app.core.network

import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.core.moneda.Moneda
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de sesión: login, login de dos pasos, registro de negocio,
 * estado de la sesión y cierre de sesión.
 *
 * Todo es `suspend` y corre en [Dispatchers.IO] por dentro.
 */
object AuthApi {

    /** Resultado de un login o de consultar la sesión abierta. */
    data class LoginResultado(
        /** Paso que indica el servidor (p. ej. "entrar"). */
        val paso: String,
        /** A dónde enviar al usuario, si el servidor lo indica. */
        val redirect: String?,
        val username: String?,
        val email: String?,
        val negocioNombre: String?,
        val tenantNombre: String?,
        val contactoNombre: String?,
        val rol: String?,
        val areaTrabajo: String?,
        val plan: String?,
        val esSuperadmin: Boolean,
        val tenantId: Int?,
        val licenciaDias: Int?,
        val licenciaFin: String?,
    ) {
        /** Superadmin que aún no ha entrado a ningún negocio. */
        val esPlataformaSinNegocio: Boolean get() = esSuperadmin && tenantId == null
    }

    /**
     * Si un nombre de usuario está libre y, si no, una sugerencia del servidor.
     */
    data class DisponibilidadUsuario(val disponible: Boolean, val sugerencia: String?)

    /** Datos para dar de alta un negocio nuevo. */
    data class DatosRegistroNegocio(
        val plan: String,
        val business: String,
        val fullname: String,
        val doctype: String,
        val docnumber: String,
        val address: String,
        val country: String,
        val state: String,
        val city: String,
        val username: String,
        val phonecode: String,
        val phone: String,
        val email: String,
        val password: String,
        /** Punto GPS del registro, si se tomó; puede ir vacío. */
        val lat: Double? = null,
        val lng: Double? = null,
        /** Tiempo que se tardó llenando el formulario. */
        val tiempoLlenadoMs: Long,
        val turnstileToken: String = "",
        // ID del aparato; lo da quien llama y aquí solo se envía.
        val dispositivoId: String,
    )

    private val JSON = "application/json; charset=utf-8".toMediaType()

    class ApiException(
        message: String,
        /** Código de error que manda el servidor, si lo hay. */
        val codigo: String? = null,
        /** Código HTTP; 0 cuando no se conoce. */
        val status: Int = 0,
    ) : Exception(message)

    /** Estado de la sesión en el servidor. */
    sealed interface EstadoSesion {
        /** Hay sesión abierta; [datos] trae los datos del usuario. */
        data class Abierta(val datos: LoginResultado) : EstadoSesion

        /** No hay sesión abierta. */
        data object Cerrada : EstadoSesion

        /** No se pudo saber (sin red o respuesta ilegible). */
        data object Desconocida : EstadoSesion
    }

    /** Login paso 1 (usuario + contraseña). */
    suspend fun login(username: String, password: String): LoginResultado = withContext(Dispatchers.IO) {
        // Building the body through JSONObject escapes quotes and backslashes in the password.
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
            .toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/login"))
            .post(body)
            .build()
        val json = ejecutar(request)
        // getString throws JSONException, not ApiException, when "paso" is missing.
        aLoginResultado(json, json.getString("paso"))
    }

    /** Login paso 2 (código de dos factores). */
    suspend fun loginSegundoFactor(codigo: String): LoginResultado = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("codigo", codigo)
            .toString()
            .toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/login/2fa"))
            .post(body)
            .build()
        val json = ejecutar(request)
        aLoginResultado(json, json.getString("paso"))
    }

    /**
     * Da de alta un negocio nuevo y devuelve los datos del tenant creado.
     */
    suspend fun registrarNegocio(datos: DatosRegistroNegocio): NegocioCreado = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("plan", datos.plan)
            .put("business", datos.business)
            .put("fullname", datos.fullname)
            .put("doctype", datos.doctype)
            .put("docnumber", datos.docnumber)
            .put("address", datos.address)
            .put("country", datos.country)
            .put("state", datos.state)
            .put("city", datos.city)
            .put("username", datos.username)
            .put("phonecode", datos.phonecode)
            .put("phone", datos.phone)
            .put("email", datos.email)
            .put("password", datos.password)
            .put("sitio_web", "")                      // siempre vacío
            .put("tiempo_llenado_ms", datos.tiempoLlenadoMs)
            .put("turnstile_token", datos.turnstileToken)
            .put("dispositivo_id", datos.dispositivoId)
        // Lat/lng solo si vienen los dos.
        if (datos.lat != null && datos.lng != null) {
            // A lone lat or lng is dropped, so the server gets both coordinates or neither.
            json.put("lat", datos.lat).put("lng", datos.lng)
        }
        val body = json.toString().toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/demo-signup"))
            .post(body)
            .build()
        // Variante que conserva el `codigo` y el status HTTP del error.
        val resp = ejecutarConDetalle(request)
        // This is reached only after ok was true, which is why the message says the business was
        // already created.
        val tenant = resp.optJSONObject("tenant")
            ?: throw ApiException("El negocio se creó, pero el servidor no dijo con qué usuario entrar.")
        NegocioCreado(
            tenantId = tenant.optIntOrNull("id"),
            nombre = tenant.optStringOrNull("nombre"),
            usuario = tenant.optStringOrNull("usuario") ?: "",
            email = tenant.optStringOrNull("email"),
            licenciaDias = tenant.optIntOrNull("licencia_dias"),
            licenciaFin = tenant.optStringOrNull("licencia_fin"),
        )
    }

    /**
     * Pregunta si un nombre de usuario se puede tomar.
     */
    suspend fun usuarioDisponible(usuario: String): DisponibilidadUsuario = withContext(Dispatchers.IO) {
        // Form encoding turns spaces into '+', e.g. "ana perez" becomes "ana+perez".
        val encoded = URLEncoder.encode(usuario, "UTF-8")
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/demo-signup/usuario-disponible?u=$encoded"))
            .get()
            .build()
        val resp = ejecutarConDetalle(req)
        DisponibilidadUsuario(
            disponible = resp.optBoolean("disponible", false),
            sugerencia = resp.optStringOrNull("sugerencia"),
        )
    }

    /** Resultado del alta del negocio. */
    data class NegocioCreado(
        val tenantId: Int?,
        val nombre: String?,
        val usuario: String,
        val email: String?,
        val licenciaDias: Int?,
        val licenciaFin: String?,
    )

    /**
     * "¿Sigo logueado?"
     *
     * Solo "Cerrada" si el servidor respondió que no. Sin red o con una
     * respuesta ilegible devuelve [EstadoSesion.Desconocida].
     */
    suspend fun estadoSesion(): EstadoSesion = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/session"))
            .get()
            .build()
        /**
         * The raw client is used instead of ejecutar so that a network failure becomes Desconocida
         * rather than an exception; only IOException is caught here.
         */
        val resp = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            return@withContext EstadoSesion.Desconocida
        }
        val json = try {
            // An empty or non-JSON body, such as an HTML error page, lands here and also gives
            // Desconocida.
            JSONObject(resp.body?.string().orEmpty())
        } catch (e: Exception) {
            return@withContext EstadoSesion.Desconocida
        }
        /**
         * A missing "ok" counts as false, and the HTTP status is never read, so any readable reply
         * without ok true means Cerrada.
         */
        if (!json.optBoolean("ok", false)) return@withContext EstadoSesion.Cerrada
        if (json.optJSONObject("user") == null) return@withContext EstadoSesion.Cerrada
        /**
         * The session reply is treated as a finished login, so paso is fixed to "entrar" instead
         * of read from the body.
         */
        EstadoSesion.Abierta(aLoginResultado(json, "entrar"))
    }

    /** Cierra la sesión y limpia los datos locales de la cuenta. */
    suspend fun cerrarSesion(): Unit = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/logout"))
            .post("".toRequestBody(null))
            .build()
        // The cleanup runs in finally, so it happens whether or not the logout call succeeds, and
        // any ApiException from the call still reaches the caller after the local state is gone.
        try {
            ejecutar(request)
        } finally {
            // Se limpia todo AUNQUE falle la llamada al servidor.
            FiushHttpClient.cerrarSesionLocal()
            // Y las cachés de lo que se cargó con la cuenta que salió.
            CatalogoArticulos.limpiar()
            CatalogoClientes.limpiar()
            LobbyPrecargado.limpiar()
            MesasVistas.limpiar()
            DomiciliosTomados.limpiar()
            PedidosDeLaCarta.limpiar()
            // Permisos, moneda y estado en vivo también son de esa cuenta.
            Permisos.olvidar()
            Moneda.olvidar()
            EscuchaDeEventos.olvidar()
            EntregasEnVivo.olvidar()
        }
    }

    // --- helpers ---

    private fun aLoginResultado(json: JSONObject, paso: String): LoginResultado {
        // This records permissions as a side effect on every login step and every session check;
        // when "user" is missing, both lists come back empty and replace whatever Permisos held
        // before.
        val user = json.optJSONObject("user")
        // Qué eventos puede ver esta cuenta, guardado en Permisos.
        Permisos.recordar(leerEventos(user))
        // …y los módulos del plan del negocio.
        Permisos.recordarModulos(leerModulos(user))
        return LoginResultado(
            paso = paso,
            redirect = json.optStringOrNull("redirect"),
            username = user?.optStringOrNull("username"),
            email = user?.optStringOrNull("email"),
            negocioNombre = user?.optStringOrNull("negocio_nombre"),
            tenantNombre = user?.optStringOrNull("tenant_nombre"),
            contactoNombre = user?.optStringOrNull("contacto_nombre"),
            rol = user?.optStringOrNull("rol"),
            areaTrabajo = user?.optStringOrNull("area_trabajo"),
            plan = user?.optStringOrNull("plan"),
            esSuperadmin = user?.optBoolean("es_superadmin", false) ?: false,
            tenantId = user?.optIntOrNull("tenant_id"),
            licenciaDias = user?.optIntOrNull("licencia_dias"),
            licenciaFin = user?.optStringOrNull("licencia_fin"),
        )
    }

    /** Los eventos en vivo que esta cuenta puede ver. */
    private fun leerEventos(user: JSONObject?): List<String> =
        aTextos(user?.optJSONArray("eventos"))

    /** Los módulos que el plan del negocio incluye. */
    private fun leerModulos(user: JSONObject?): List<String> =
        aTextos(user?.optJSONArray("modulos"))

    private fun aTextos(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val clave = arr.optString(i)
            // Empty strings are skipped so blank keys never reach Permisos; the order of the rest
            // is kept.
            if (clave.isNotEmpty()) out.add(clave)
        }
        return out
    }

    /** Ejecuta y devuelve el JSON ya validado; lanza [ApiException] ante cualquier falla. */
    private fun ejecutar(request: Request): JSONObject {
        val resp = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            // No status is attached here, so status stays 0.
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        // An empty body becomes "", which makes the JSONObject parse fail below.
        val raw = resp.body?.string().orEmpty()
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // Only the "ok" field decides success; a missing "ok" is a failure, and the HTTP code is
        // ignored.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optStringOrNull("message") ?: "Ocurrió un error inesperado.")
        }
        return json
    }

    /**
     * Como [ejecutar] pero conserva el `codigo` y el HTTP status del error.
     */
    private fun ejecutarConDetalle(request: Request): JSONObject {
        val resp = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        val raw = resp.body?.string().orEmpty()
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            // The HTTP code is kept even when the body is not JSON, e.g. 502 for a proxy error
            // page.
            throw ApiException("El servidor respondió de forma inesperada.", status = resp.code)
        }
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                message = json.optStringOrNull("message") ?: "Ocurrió un error inesperado.",
                codigo = json.optStringOrNull("codigo"),
                status = resp.code,
            )
        }
        return json
    }

    /**
     * isNull is already true for a missing key, so either case yields null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key) || !has(key)) null else getString(key)

    /**
     * optInt coerces, so "12" gives 12, but "abc" gives 0 rather than null; only a missing key or
     * JSON null gives null.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (isNull(key) || !has(key)) null else optInt(key)
}
