/*
 * Stand-in for the app's server: people (customers and suppliers) endpoints, shared/server-api.md
 * §M, on ServidorNorrorix's state (Datos.personas). GET /api/personas is in the base. The document
 * check stands in for the tax office's look-up, which can't be had here: it refuses a document the
 * business already holds and otherwise answers that the look-up is unavailable.
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Persona
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import kotlin.concurrent.withLock
import org.json.JSONObject

internal fun ServidorNorrorix.rutasPersonas(): List<Ruta> = listOf(
    Ruta("POST", "/api/personas/validar_documento", publica = false) { p -> validarDocumento(p) },
    Ruta("POST", "/api/personas", publica = false) { p -> crearPersona(p) },
    Ruta("GET", "/api/personas/{id}", publica = false) { p -> ok("persona" to personaJson(personaPorId(p))) },
    Ruta("PUT", "/api/personas/{id}", publica = false) { p -> editarPersona(p, completa = false) },
    Ruta("PATCH", "/api/personas/{id}", publica = false) { p -> editarPersona(p, completa = true) },
)

/** The person with the given document, for the tests' checks (null if none). */
internal fun ServidorNorrorix.personaConDocumento(nit: String): Persona? =
    candado.withLock { datos.personas.firstOrNull { it.nit == nit } }

internal fun ServidorNorrorix.personaPorId(p: Peticion): Persona {
    val id = p.entero("id")
    return datos.personas.firstOrNull { it.id == id } ?: throw ErrorApi(404, "La persona $id no existe.")
}

/** Another person that already holds [nit] (blank documents never clash). */
internal fun ServidorNorrorix.duenoDelDocumento(nit: String, salvo: Int? = null): Persona? =
    nit.trim().takeIf { it.isNotEmpty() }?.let { n -> datos.personas.firstOrNull { it.id != salvo && it.nit.trim() == n } }

/** POST /api/personas/validar_documento `{tipo_documento, numero, nombre}`. */
internal fun ServidorNorrorix.validarDocumento(p: Peticion): Respuesta {
    val numero = p.json().optString("numero").trim()
    if (numero.isEmpty()) throw ErrorApi(400, "Escribe el número de documento.")
    duenoDelDocumento(numero)?.let { throw ErrorApi(409, "El documento $numero ya está registrado a nombre de ${it.nombre}.") }
    return ok(
        "resultado" to "no_disponible",
        "numero" to numero,
        "nombre" to "",
        "correo" to "",
        "coincide" to false,
        "dv_escrito" to "",
    )
}

/** POST /api/personas/: the quick client `{nombre, telefono?, direccion?}` or the full record. */
internal fun ServidorNorrorix.crearPersona(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val persona = Persona(datos.siguienteId("persona", datos.personas.maxOf { it.id } + 1), "")
    aplicarPersona(persona, cuerpo, completa = cuerpo.has("tipo_documento"))
    datos.personas += persona
    return ok("persona" to personaJson(persona))
}

/** PUT (quick: nombre, telefono, direccion) and PATCH (the full record) /api/personas/{id}. */
internal fun ServidorNorrorix.editarPersona(p: Peticion, completa: Boolean): Respuesta {
    val persona = personaPorId(p)
    aplicarPersona(persona, p.json(), completa)
    return ok("persona" to personaJson(persona))
}

/** Checks the body first, then writes it, so a refused write leaves the person as it was. */
internal fun ServidorNorrorix.aplicarPersona(x: Persona, c: JSONObject, completa: Boolean) {
    val nombre = c.optString("nombre", x.nombre).trim()
    if (nombre.isEmpty()) throw ErrorApi(400, "Escribe el nombre.")
    val nit = if (completa) c.optString("nit", x.nit).trim() else x.nit
    duenoDelDocumento(nit, salvo = x.id)?.let { throw ErrorApi(409, "El documento $nit ya está registrado a nombre de ${it.nombre}.") }
    x.nombre = nombre
    x.telefono = c.optString("telefono", x.telefono).trim()
    x.direccion = c.optString("direccion", x.direccion).trim()
    if (!completa) return
    x.nit = nit
    x.tipo = c.optInt("tipo", x.tipo)
    x.tipoDocumento = c.optString("tipo_documento", x.tipoDocumento)
    x.nombreComercial = c.optString("nombre_comercial", x.nombreComercial).trim()
    x.email = c.optString("email", x.email).trim()
    x.municipio = c.optString("municipio", x.municipio).trim()
    x.esCliente = c.optBoolean("escliente", x.esCliente)
    x.esProveedor = c.optBoolean("esproveedor", x.esProveedor)
    x.credito = c.optBoolean("credito", x.credito)
    c.optJSONObject("fiscal")?.let { f -> x.fiscal = f.keys().asSequence().filter { f.optBoolean(it) }.toMutableSet() }
}
