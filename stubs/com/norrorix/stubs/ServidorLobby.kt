/* Stand-in for the app's server: the lobby's structural endpoints, floors and tables (shared/server-api.md §F 14-16, 18), on ServidorNorrorix's state. */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Mesa
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Piso
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import kotlin.concurrent.withLock
import org.json.JSONObject

internal fun ServidorNorrorix.rutasLobby(): List<Ruta> = listOf(
    Ruta("POST", "/api/lobby/pisos", publica = false) { p -> crearPiso(p) },
    Ruta("PUT", "/api/lobby/pisos/{pisoId}/plano", publica = false) { p -> guardarPlano(p) },
    Ruta("POST", "/api/lobby/mesas", publica = false) { p -> crearMesa(p) },
    Ruta("DELETE", "/api/lobby/mesas/{id}", publica = false) { p -> eliminarMesa(p) },
)

/** Lo que un piso guarda en el servidor, para las pruebas: sus mesas por número. */
data class MesaGuardada(val numero: Int, val posX: Double, val posY: Double, val ancho: Double, val alto: Double, val forma: String)

/** Las mesas del piso llamado [nombre], o null si no hay tal piso. */
fun ServidorNorrorix.mesasDelPiso(nombre: String): List<MesaGuardada>? = candado.withLock {
    val piso = datos.pisos.firstOrNull { it.nombre == nombre } ?: return null
    datos.mesas.filter { it.pisoId == piso.id }.sortedBy { it.numero }
        .map { MesaGuardada(it.numero, it.posX, it.posY, it.ancho, it.alto, it.forma) }
}

/** Un cambio de la grilla, que los demás aparatos recargan (razones estructurales de §1.3). */
private fun ServidorNorrorix.avisarGrilla(p: Peticion, razon: String, pisoId: Int, mesaId: Int? = null) {
    val payload = JSONObject().put("reason", razon).put("piso_id", pisoId)
    if (mesaId != null) payload.put("mesa_id", mesaId)
    emitir("mesa_changed", payload, p.clienteId)
}

/** The next ids of floors and tables, counted from the seed: an id is never given twice, not even after a delete. */
private class IdsLobby(var piso: Int, var mesa: Int)

private fun ServidorNorrorix.ids(): IdsLobby = datos.area("lobby") {
    IdsLobby((datos.pisos.maxOfOrNull { it.id } ?: 0) + 1, (datos.mesas.maxOfOrNull { it.id } ?: 0) + 1)
}

private fun ServidorNorrorix.pisoDe(id: Int?): Piso =
    datos.pisos.firstOrNull { it.id == id } ?: throw ErrorApi(404, "El piso no existe.")

private fun ServidorNorrorix.pisoJson(piso: Piso): JSONObject {
    val todos = pisosJson()
    return (0 until todos.length()).map { todos.getJSONObject(it) }.first { it.getInt("id") == piso.id }
}

/** POST /api/lobby/pisos `{nombre}`: a floor at the end of the order, without tables. */
private fun ServidorNorrorix.crearPiso(p: Peticion): Respuesta {
    val nombre = p.json().optString("nombre").trim()
    if (nombre.isEmpty()) throw ErrorApi(400, "El nombre del piso es obligatorio.")
    if (datos.pisos.any { normalizar(it.nombre) == normalizar(nombre) }) throw ErrorApi(409, "Ya existe un piso con ese nombre.")
    val piso = Piso(
        ids().piso++,
        nombre,
        (datos.pisos.maxOfOrNull { it.orden } ?: 0) + 1,
    )
    datos.pisos += piso
    avisarGrilla(p, "plano_guardado", piso.id)
    return ok("piso" to pisoJson(piso))
}

/** PUT /api/lobby/pisos/{pisoId}/plano: position, size and shape of the floor's tables; answers every floor. */
private fun ServidorNorrorix.guardarPlano(p: Peticion): Respuesta {
    val piso = pisoDe(p.entero("pisoId"))
    val lista = p.json().optJSONArray("mesas") ?: throw ErrorApi(400, "Falta la lista de mesas.")
    val cambios = (0 until lista.length()).map { lista.getJSONObject(it) }
    // Every table must be of this floor before anything is written.
    val mesas = cambios.map { c ->
        datos.mesas.firstOrNull { it.id == c.optInt("id") && it.pisoId == piso.id }
            ?: throw ErrorApi(400, "La mesa ${c.optInt("id")} no es de este piso.")
    }
    mesas.zip(cambios).forEach { (m, c) ->
        m.posX = c.optDouble("pos_x", m.posX)
        m.posY = c.optDouble("pos_y", m.posY)
        m.ancho = c.optDouble("ancho", m.ancho)
        m.alto = c.optDouble("alto", m.alto)
        m.forma = if (c.optString("forma") == "redonda") "redonda" else "cuadrada"
    }
    avisarGrilla(p, "plano_guardado", piso.id)
    return ok("pisos" to pisosJson())
}

/** POST /api/lobby/mesas `{piso_id, capacidad}`: the server gives the next number and a free grid slot. */
private fun ServidorNorrorix.crearMesa(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val piso = pisoDe(if (cuerpo.has("piso_id")) cuerpo.optInt("piso_id") else null)
    val capacidad = cuerpo.optInt("capacidad", 4)
    if (capacidad <= 0) throw ErrorApi(400, "La capacidad de la mesa debe ser mayor que cero.")
    val enElPiso = datos.mesas.count { it.pisoId == piso.id }
    val mesa = Mesa(
        ids().mesa++,
        piso.id,
        (datos.mesas.maxOfOrNull { it.numero } ?: 0) + 1,
        capacidad,
        posX = 2.0 + (enElPiso % 5) * 18.0,
        posY = 2.0 + (enElPiso / 5) * 16.0,
    )
    datos.mesas += mesa
    avisarGrilla(p, "mesa_creada", piso.id, mesa.id)
    return ok()
}

/** DELETE /api/lobby/mesas/{id}: refused while the table has an open account. */
private fun ServidorNorrorix.eliminarMesa(p: Peticion): Respuesta {
    val mesa = datos.mesas.firstOrNull { it.id == p.entero("id") } ?: throw ErrorApi(404, "La mesa no existe.")
    if (mesa.articulos.isNotEmpty() || mesa.clienteNombre != null) {
        throw ErrorApi(409, "La mesa ${mesa.numero} tiene una cuenta abierta: cóbrela o vacíela antes de quitarla.")
    }
    ids()
    datos.mesas -= mesa
    avisarGrilla(p, "mesa_eliminada", mesa.pisoId, mesa.id)
    return ok()
}
