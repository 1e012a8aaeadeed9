/*
 * Stand-in for the app's server: the account side (shared/server-api.md §A 5-6, §B, §C) on
 * ServidorNorrorix's state: the platform's businesses for a superadmin (list and enter; inside one it
 * has its administrator's permissions), the session's business, the business sign-up with its
 * username check, and the licence renewal order with its checkout link as a QR (zxing). Billing is
 * an outside service: an order is answered UNPAID, its checkout URL points at this stand-in, and
 * nothing here ever marks it paid or moves a licence date. The captcha provider is stood in for by taking any
 * non-blank token.
 */
package com.norrorix.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Negocio
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import com.norrorix.stubs.ServidorNorrorix.Sesion
import com.norrorix.stubs.ServidorNorrorix.Usuario
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Businesses made by sign-up, renewal orders and sign-up attempts per device. */
internal class EstadoCuenta {
    val negocios = mutableListOf<Negocio>()
    val ordenes = mutableListOf<OrdenLicencia>()
    val intentosPorAparato = mutableMapOf<String, Int>()
}

/** A renewal order; [pagada] stays false: no payment ever reaches this stand-in. */
internal class OrdenLicencia(val referencia: String, val plan: String, val montoCentavos: Long, val dias: Int, val pagada: Boolean = false)

internal val ServidorNorrorix.cuenta: EstadoCuenta get() = datos.area("cuenta") { EstadoCuenta() }

/** Price in cents and days of each plan's renewal. */
internal val PRECIOS_PLAN = mapOf("basico" to 8_000_000L, "profesional" to 12_000_000L, "empresarial" to 20_000_000L)
internal const val DIAS_RENOVACION = 30
internal const val DIAS_PRUEBA = 15
internal const val INTENTOS_POR_APARATO = 5

internal fun ServidorNorrorix.rutasCuenta(): List<Ruta> = listOf(
    Ruta("GET", "/api/superadmin/tenants", publica = false) { p -> listarTenants(p) },
    Ruta("POST", "/api/superadmin/tenants/{id}/entrar", publica = false) { p -> entrarATenant(p) },
    Ruta("POST", "/api/pagos-sistema/orden", publica = false) { p -> crearOrdenLicencia(p) },
    Ruta("GET", "/pagos-sistema/checkout/{referencia}", publica = true) { p -> verCheckout(p) },
    Ruta("GET", "/api/demo-signup/usuario-disponible", publica = true) { p -> usuarioDisponible(p) },
    Ruta("POST", "/api/demo-signup", publica = true) { p -> registrarNegocioDemo(p) },
)

/** Renewal orders the server holds, for the tests' checks. */
internal fun ServidorNorrorix.ordenesLicencia(): List<OrdenLicencia> = candado.withLock { cuenta.ordenes.toList() }

/** The user and the business made by a sign-up, for the tests' checks (null if none). */
internal fun ServidorNorrorix.negocioDeUsuario(username: String): Pair<Usuario, Negocio>? = candado.withLock {
    val u = datos.usuarios.firstOrNull { it.username == username } ?: return@withLock null
    (cuenta.negocios + datos.negocio).firstOrNull { it.id == u.tenantId }?.let { u to it }
}

/** The session's tenant as the server last set it (for the tests' checks). */
internal fun ServidorNorrorix.tenantDeSesiones(): List<Int?> = candado.withLock { datos.sesiones.values.map { it.tenantId } }

/** The business the session acts in: the demo one or one made by sign-up (null outside one). */
internal fun ServidorNorrorix.negocioDeSesion(sesion: Sesion): Negocio? =
    (listOf(datos.negocio) + cuenta.negocios).firstOrNull { it.id == sesion.tenantId }

/** The session's permissions: a superadmin inside a business has that business's administrator's. */
internal fun ServidorNorrorix.eventosDe(sesion: Sesion): List<String> = usuarioDe(sesion).let { u ->
    if (!u.esSuperadmin || sesion.tenantId == null) u.eventos
    else datos.usuarios.firstOrNull { it.tenantId == sesion.tenantId && it.rol == "admin" }?.eventos.orEmpty()
}

internal fun ServidorNorrorix.exigirSuperadmin(p: Peticion) {
    if (!usuarioDe(p.sesion!!).esSuperadmin) throw ErrorApi(403, "Solo la plataforma puede ver los negocios.")
}

/** GET /api/superadmin/tenants (camelCase keys). */
internal fun ServidorNorrorix.listarTenants(p: Peticion): Respuesta {
    exigirSuperadmin(p)
    val lista = (listOf(datos.negocio) + cuenta.negocios).map { n ->
        JSONObject()
            .put("id", n.id)
            .put("nombre", n.nombre)
            .put("negocioNombre", n.nombre)
            .put("contactoNombre", n.contacto)
            .put("plan", n.plan)
            .put("activo", !n.licenciaFin.isBefore(LocalDate.now(ServidorNorrorix.ZONA)))
    }
    return ok("tenants" to JSONArray(lista))
}

/** POST /api/superadmin/tenants/{id}/entrar: the session now acts in that business. */
internal fun ServidorNorrorix.entrarATenant(p: Peticion): Respuesta {
    exigirSuperadmin(p)
    val id = p.entero("id")
    if ((listOf(datos.negocio) + cuenta.negocios).none { it.id == id }) throw ErrorApi(404, "El negocio $id no existe.")
    p.sesion!!.tenantId = id
    return ok()
}

/** POST /api/pagos-sistema/orden `{plan}`: a new unpaid order for the session's business. */
internal fun ServidorNorrorix.crearOrdenLicencia(p: Peticion): Respuesta {
    val sesion = p.sesion!!
    if ("licencias_gestionar" !in eventosDe(sesion)) throw ErrorApi(403, "No tiene permiso para renovar la licencia.")
    val negocio = negocioDeSesion(sesion) ?: throw ErrorApi(400, "La sesión no tiene un negocio.")
    val plan = p.json().optString("plan").trim().lowercase()
    val monto = PRECIOS_PLAN[plan] ?: throw ErrorApi(400, "El plan \"$plan\" no existe.")
    val orden = OrdenLicencia("NRX-${negocio.id}-${datos.siguienteId("orden_licencia", 1001)}", plan, monto, DIAS_RENOVACION)
    cuenta.ordenes += orden
    val checkout = "http://127.0.0.1:$puerto/pagos-sistema/checkout/${orden.referencia}"
    return ok(
        "orden" to JSONObject()
            .put("reference", orden.referencia)
            .put("plan_nombre", plan.replaceFirstChar { it.titlecase() })
            .put("amount_in_cents", orden.montoCentavos)
            .put("currency", "COP")
            .put("days_purchased", orden.dias)
            .put("checkout_url", checkout)
            .put("checkout_qr", qrDataUri(checkout)),
    )
}

/**
 * [texto] as a QR (zxing), in the form core/network/QrDibujo reads: an SVG data URI whose viewBox is
 * the side and whose path has one `M<x> <y>h<ancho>v1h-<ancho>z` per run of dark modules in a row.
 */
private fun qrDataUri(texto: String): String {
    val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 0, 0)
    val d = (0 until m.height).joinToString("") { y ->
        Regex("1+").findAll((0 until m.width).joinToString("") { x -> if (m[x, y]) "1" else "0" })
            .joinToString("") { "M${it.range.first} ${y}h${it.value.length}v1h-${it.value.length}z" }
    }
    val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 ${m.width} ${m.height}"><path d="$d"/></svg>"""
    return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.toByteArray())
}

/** The checkout page the order points at: it only tells that the order is unpaid. */
internal fun ServidorNorrorix.verCheckout(p: Peticion): Respuesta {
    val orden = cuenta.ordenes.firstOrNull { it.referencia == p.parametro("referencia") }
        ?: return Respuesta.texto(404, "Orden inexistente.", "text/plain")
    return Respuesta.texto(200, "Orden ${orden.referencia}: pendiente de pago (servidor de pruebas; no cobra).", "text/plain")
}

internal fun ServidorNorrorix.usuarioTomado(username: String): Boolean =
    datos.usuarios.any { it.username.equals(username.trim(), ignoreCase = true) }

/** GET /api/demo-signup/usuario-disponible?u=: taken names get the first free one with a number. */
internal fun ServidorNorrorix.usuarioDisponible(p: Peticion): Respuesta {
    val u = p.query["u"].orEmpty().trim()
    if (u.isEmpty()) throw ErrorApi(400, "Escriba un usuario.")
    if (!usuarioTomado(u)) return ok("disponible" to true)
    val sugerencia = generateSequence(2) { it + 1 }.map { "$u$it" }.first { !usuarioTomado(it) }
    return ok("disponible" to false, "sugerencia" to sugerencia)
}

/** POST /api/demo-signup: a trial business with its administrator. */
internal fun ServidorNorrorix.registrarNegocioDemo(p: Peticion): Respuesta {
    val c = p.json()
    if (c.optString("turnstile_token").isBlank()) throw ErrorApi(400, "Complete la verificación de seguridad.", "captcha")
    val aparato = c.optString("dispositivo_id").trim()
    if (aparato.isEmpty()) throw ErrorApi(400, "No se pudo identificar el aparato.", "dispositivo")
    val intentos = (cuenta.intentosPorAparato[aparato] ?: 0) + 1
    cuenta.intentosPorAparato[aparato] = intentos
    if (intentos > INTENTOS_POR_APARATO) throw ErrorApi(429, "Demasiados intentos desde este aparato. Intente más tarde.")
    val username = c.optString("username").trim()
    val business = c.optString("business").trim()
    val password = c.optString("password")
    if (business.isEmpty() || username.isEmpty() || password.isEmpty()) throw ErrorApi(400, "Faltan datos del registro.")
    if (usuarioTomado(username)) throw ErrorApi(409, "El usuario $username ya existe.")
    val hoy = LocalDate.now(ServidorNorrorix.ZONA)
    val plan = c.optString("plan").trim().lowercase().takeIf { it in PRECIOS_PLAN } ?: "basico"
    val negocio = Negocio(
        datos.siguienteId("negocio", 2), business, c.optString("fullname").trim(), plan,
        hoy.plusDays(DIAS_PRUEBA.toLong()), ServidorNorrorix.MODULOS,
    )
    cuenta.negocios += negocio
    val email = c.optString("email").trim()
    datos.usuarios += Usuario(
        datos.siguienteId("usuario", datos.usuarios.maxOf { it.id } + 1), username, password, negocio.contacto,
        email, "admin", false, negocio.id, ServidorNorrorix.EVENTOS_ADMIN,
    )
    return ok(
        "tenant" to JSONObject()
            .put("id", negocio.id)
            .put("nombre", negocio.nombre)
            .put("usuario", username)
            .put("email", email)
            .put("licencia_dias", ChronoUnit.DAYS.between(hoy, negocio.licenciaFin).toInt())
            .put("licencia_fin", negocio.licenciaFin.toString()),
    )
}
