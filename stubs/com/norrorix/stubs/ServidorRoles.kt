/* Stand-in for the app's server: roles, the events they permit and per-user exceptions (shared/server-api.md, RolesApi), kept consistent with each user's session eventos. */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import com.norrorix.stubs.ServidorNorrorix.Usuario
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

internal fun ServidorNorrorix.rutasRoles(): List<Ruta> = listOf(
    Ruta("GET", "/api/roles", publica = false) { p -> verRoles(p) },
    Ruta("POST", "/api/roles", publica = false) { p -> crearRol(p) },
    Ruta("POST", "/api/roles/migracion/vista", publica = false) { p -> verMigracion(p) },
    Ruta("PATCH", "/api/roles/usuarios/{id}/excepciones", publica = false) { p -> guardarExcepciones(p) },
    Ruta("PATCH", "/api/roles/{id}", publica = false) { p -> actualizarRol(p) },
    Ruta("DELETE", "/api/roles/{id}", publica = false) { p -> eliminarRol(p) },
)

/** One event of the catalogue: its group, the event it needs first and the module it needs. */
internal class EventoRol(val clave: String, val etiqueta: String, val grupo: String, val dependeDe: String = "", val modulo: String = "")

internal class RolNegocio(val id: Int, val clave: String, var etiqueta: String, var eventos: List<String>)

/** A role change the last events migration made, shown once. */
internal class CambioRol(val etiqueta: String, val agregados: List<String>, val quitados: List<String>)

internal class EstadoRoles(d: ServidorNorrorix.Datos) {
    val roles = mutableListOf(
        RolNegocio(d.siguienteId("rol"), "admin", "Administrador", ServidorNorrorix.EVENTOS_ADMIN),
        RolNegocio(d.siguienteId("rol"), "cajero", "Cajero", ServidorNorrorix.EVENTOS_CAJERO),
    )

    /** username → (events added, events taken away) over the role. */
    val excepciones = mutableMapOf<String, Pair<List<String>, List<String>>>()

    /** The last migration gave the cashier the deliveries' charge; the notice shows until seen. */
    var migracion = listOf(CambioRol("Cajero", listOf("Cobrar domicilios"), emptyList()))
}

internal var CATALOGO_EVENTOS = listOf(
    EventoRol("articulos_ver", "Ver artículos", "Artículos"),
    EventoRol("articulos_crear", "Crear artículos", "Artículos", "articulos_ver"),
    EventoRol("articulos_actualizar", "Actualizar artículos", "Artículos", "articulos_ver"),
    EventoRol("caja_rapida_ver", "Ver caja rápida", "Caja rápida"),
    EventoRol("caja_rapida_gestionar", "Gestionar cuentas", "Caja rápida", "caja_rapida_ver"),
    EventoRol("caja_rapida_cobrar", "Cobrar cuentas", "Caja rápida", "caja_rapida_gestionar"),
    EventoRol("comandas_ver", "Ver comandas", "Comandas", modulo = "comandas_digitales"),
    EventoRol("comandas_gestionar", "Mover comandas", "Comandas", "comandas_ver", "comandas_digitales"),
    EventoRol("compras_ver", "Ver compras", "Compras", modulo = "compras"),
    EventoRol("compras_registrar", "Registrar compras", "Compras", "compras_ver", "compras"),
    EventoRol("compras_devolver", "Devolver compras", "Compras", "compras_registrar", "compras"),
    EventoRol("configuracion_ver", "Ver configuración", "Configuración"),
    EventoRol("configuracion_editar", "Editar configuración", "Configuración", "configuracion_ver"),
    EventoRol("impresion_configurar", "Configurar impresiones", "Configuración"),
    EventoRol("botones_rapidos_configurar", "Configurar botones rápidos", "Configuración", modulo = "botones_rapidos"),
    EventoRol("licencias_gestionar", "Gestionar licencia", "Configuración"),
    EventoRol("roles_gestionar", "Gestionar roles", "Configuración"),
    EventoRol("cotizaciones_ver", "Ver cotizaciones", "Cotizaciones", modulo = "cotizaciones"),
    EventoRol("cotizaciones_gestionar", "Gestionar cotizaciones", "Cotizaciones", "cotizaciones_ver", "cotizaciones"),
    EventoRol("domicilios_ver", "Ver domicilios", "Domicilios", modulo = "domicilios"),
    EventoRol("domicilios_gestionar", "Gestionar domicilios", "Domicilios", "domicilios_ver", "domicilios"),
    EventoRol("domicilios_cobrar", "Cobrar domicilios", "Domicilios", "domicilios_gestionar", "domicilios"),
    EventoRol("gastos_ver", "Ver gastos", "Gastos", modulo = "gastos"),
    EventoRol("gastos_registrar", "Registrar gastos", "Gastos", "gastos_ver", "gastos"),
    EventoRol("mesas_cobrar", "Cobrar mesas", "Mesas"),
    EventoRol("mesas_administrar", "Administrar mesas", "Mesas", modulo = "configurar_mesas"),
    EventoRol("pedido_anular_confirmado", "Anular artículos confirmados", "Mesas"),
    EventoRol("pedido_precio_especial", "Precio especial", "Mesas"),
    EventoRol("reporte_ventas_ver", "Reporte de ventas", "Reportes"),
    EventoRol("reporte_caja_ver", "Reporte de caja", "Reportes", modulo = "reporte_caja"),
    EventoRol("reporte_flujo_ventas_ver", "Flujo de ventas", "Reportes", modulo = "reporte_flujo_ventas"),
    EventoRol("reporte_movimientos_ver", "Movimientos de artículos", "Reportes", modulo = "movimientos_articulos"),
    EventoRol("reporte_venta_articulos_ver", "Venta de artículos", "Reportes", modulo = "reporte_venta_articulos"),
    EventoRol("cuentas_por_cobrar_ver", "Cuentas por cobrar", "Reportes", modulo = "cuentas_por_cobrar"),
    EventoRol("cuentas_por_pagar_ver", "Cuentas por pagar", "Reportes", modulo = "cuentas_por_pagar"),
    EventoRol("turnos_ver", "Turnos de caja", "Reportes"),
    EventoRol("terceros_ver", "Ver terceros", "Terceros"),
    EventoRol("terceros_crear", "Crear terceros", "Terceros", "terceros_ver"),
    EventoRol("terceros_actualizar", "Actualizar terceros", "Terceros", "terceros_ver"),
)

internal fun ServidorNorrorix.estadoRoles(): EstadoRoles = datos.area("roles") { EstadoRoles(datos) }

internal fun rolJson(r: RolNegocio): JSONObject =
    JSONObject().put("id", r.id).put("clave", r.clave).put("etiqueta", r.etiqueta).put("eventos", JSONArray(r.eventos))

/** A user's events: the role's, plus the added ones, less the ones taken away (catalogue order). */
internal fun ServidorNorrorix.recalcularEventos(u: Usuario) {
    val estado = estadoRoles()
    val delRol = estado.roles.firstOrNull { it.clave == u.rol }?.eventos.orEmpty()
    val (mas, menos) = estado.excepciones[u.username] ?: (emptyList<String>() to emptyList())
    val efectivos = (delRol + mas).toSet() - menos.toSet()
    u.eventos = CATALOGO_EVENTOS.map { it.clave }.filter { it in efectivos }
}

/** The business's users (the platform user is none of them). */
internal fun ServidorNorrorix.usuariosDelNegocio(): List<Usuario> = datos.usuarios.filter { it.tenantId == datos.negocio.id }

internal fun ServidorNorrorix.verRoles(p: Peticion): Respuesta {
    val estado = estadoRoles()
    return ok(
        "roles" to JSONArray(estado.roles.map { rolJson(it) }),
        "eventos" to JSONArray(
            CATALOGO_EVENTOS.map {
                JSONObject().put("clave", it.clave).put("etiqueta", it.etiqueta).put("grupo", it.grupo)
                    .put("depende_de", it.dependeDe).put("modulo", it.modulo)
            }
        ),
        "usuarios" to JSONArray(
            usuariosDelNegocio().map { u ->
                val (mas, menos) = estado.excepciones[u.username] ?: (emptyList<String>() to emptyList())
                JSONObject().put("id", u.id).put("username", u.username).put("rol", u.rol).put("activo", u.activo)
                    .put("eventos_mas", JSONArray(mas)).put("eventos_menos", JSONArray(menos))
            }
        ),
        "migracion" to JSONObject().put(
            "roles",
            JSONArray(estado.migracion.map { JSONObject().put("etiqueta", it.etiqueta).put("agregados", JSONArray(it.agregados)).put("quitados", JSONArray(it.quitados)) }),
        ),
    )
}

/** The events of a request: known keys only, in catalogue order. */
internal fun eventosPedidos(arreglo: JSONArray?): List<String> {
    val pedidos = (0 until (arreglo?.length() ?: 0)).map { arreglo!!.optString(it) }.toSet()
    val desconocidos = pedidos - CATALOGO_EVENTOS.map { it.clave }.toSet()
    if (desconocidos.isNotEmpty()) throw ErrorApi(400, "Eventos desconocidos: ${desconocidos.joinToString(", ")}")
    return CATALOGO_EVENTOS.map { it.clave }.filter { it in pedidos }
}

internal fun ServidorNorrorix.etiquetaValida(etiqueta: String, salvoId: Int? = null): String {
    val limpia = etiqueta.trim()
    if (limpia.isEmpty()) throw ErrorApi(400, "El nombre del rol no puede quedar vacío.")
    if (estadoRoles().roles.any { it.id != salvoId && normalizar(it.etiqueta) == normalizar(limpia) }) {
        throw ErrorApi(409, "Ya existe un rol llamado «$limpia».")
    }
    return limpia
}

/** POST /api/roles/: a new role; its clave comes from the name. */
internal fun ServidorNorrorix.crearRol(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val etiqueta = etiquetaValida(cuerpo.optString("etiqueta"))
    val base = normalizar(etiqueta).replace(Regex("[^a-z0-9]+"), "_").trim('_').ifEmpty { "rol" }
    val roles = estadoRoles().roles
    var clave = base
    var n = 2
    while (roles.any { it.clave == clave }) clave = "${base}_${n++}"
    val rol = RolNegocio(datos.siguienteId("rol"), clave, etiqueta, eventosPedidos(cuerpo.optJSONArray("eventos")))
    roles += rol
    return ok("rol" to rolJson(rol))
}

/** PATCH /api/roles/{id}: name and events; its users' events follow at their next session. */
internal fun ServidorNorrorix.actualizarRol(p: Peticion): Respuesta {
    val id = p.entero("id")
    val rol = estadoRoles().roles.firstOrNull { it.id == id } ?: throw ErrorApi(404, "El rol ya no existe.")
    val cuerpo = p.json()
    rol.etiqueta = etiquetaValida(cuerpo.optString("etiqueta"), salvoId = id)
    rol.eventos = eventosPedidos(cuerpo.optJSONArray("eventos"))
    usuariosDelNegocio().filter { it.rol == rol.clave }.forEach { recalcularEventos(it) }
    return ok("rol" to rolJson(rol))
}

/** DELETE /api/roles/{id}: its users are left without a role. */
internal fun ServidorNorrorix.eliminarRol(p: Peticion): Respuesta {
    val id = p.entero("id")
    val estado = estadoRoles()
    val rol = estado.roles.firstOrNull { it.id == id } ?: throw ErrorApi(404, "El rol ya no existe.")
    if (rol.clave == usuarioDe(p.sesion!!).rol) throw ErrorApi(409, "No puedes eliminar tu propio rol.")
    estado.roles.remove(rol)
    usuariosDelNegocio().filter { it.rol == rol.clave }.forEach { it.rol = ""; recalcularEventos(it) }
    return ok()
}

/** PATCH /api/roles/usuarios/{id}/excepciones: events added to or taken from one user over the role. */
internal fun ServidorNorrorix.guardarExcepciones(p: Peticion): Respuesta {
    val id = p.entero("id")
    val usuario = usuariosDelNegocio().firstOrNull { it.id == id } ?: throw ErrorApi(404, "La persona ya no existe.")
    val cuerpo = p.json()
    val mas = eventosPedidos(cuerpo.optJSONArray("mas"))
    val menos = eventosPedidos(cuerpo.optJSONArray("menos"))
    val estado = estadoRoles()
    if (mas.isEmpty() && menos.isEmpty()) estado.excepciones.remove(usuario.username)
    else estado.excepciones[usuario.username] = mas to menos
    recalcularEventos(usuario)
    return ok("excepciones" to JSONObject().put("mas", JSONArray(mas)).put("menos", JSONArray(menos)))
}

/** POST /api/roles/migracion/vista: the migration notice was seen. */
internal fun ServidorNorrorix.verMigracion(p: Peticion): Respuesta {
    estadoRoles().migracion = emptyList()
    return ok()
}

// --- For the tests ---------------------------------------------------------------------------

/** The events of role [etiqueta], or null when there is no such role. */
fun ServidorNorrorix.eventosDelRol(etiqueta: String): List<String>? =
    candado.withLock { estadoRoles().roles.firstOrNull { it.etiqueta == etiqueta }?.eventos }

/** The events a session of [username] gets. */
fun ServidorNorrorix.eventosDeUsuario(username: String): List<String> =
    candado.withLock { datos.usuarios.first { it.username == username }.eventos }

/** How many roles the business has. */
fun ServidorNorrorix.cuantosRoles(): Int = candado.withLock { estadoRoles().roles.size }
