/*
 * Stand-in for the app's server: people (customers and suppliers) endpoints, shared/server-api.md
 * §M, on ServidorNorrorix's state (Datos.personas). GET /api/personas is in the base. The document
 * check stands in for the tax office's look-up (the DIAN), which can't be had here: it refuses a
 * document the business already holds, checks a written NIT check digit, and otherwise answers from a
 * small register of taxpayers held in the state (found with the registered name and email, or not).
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

/** The tax office's register the look-up reads: document → (registered name, email). */
internal val ServidorNorrorix.contribuyentes: Map<String, Pair<String, String>>
    get() = datos.area("dian") {
        mapOf(
            "900123456" to ("DISTRIBUIDORA LA COSECHA S.A.S." to "facturacion@lacosecha.co"),
            "1020304050" to ("PEDRO GÓMEZ" to ""),
        )
    }

/** The NIT check digit: the digits from the right by the DIAN's weights, modulo 11. */
private fun digitoVerificacion(nit: String): Int {
    val pesos = listOf(3, 7, 13, 17, 19, 23, 29, 37, 41, 43, 47, 53, 59, 67, 71)
    val resto = nit.reversed().mapIndexed { i, c -> (c - '0') * pesos[i] }.sum() % 11
    return if (resto < 2) resto else 11 - resto
}

/** POST /api/personas/validar_documento `{tipo_documento, numero, nombre}`; a NIT may carry its digit as `-d`. */
internal fun ServidorNorrorix.validarDocumento(p: Peticion): Respuesta {
    val cuerpo = p.json()
    val numero = cuerpo.optString("numero").trim()
    if (numero.isEmpty()) throw ErrorApi(400, "Escribe el número de documento.")
    duenoDelDocumento(numero)?.let { throw ErrorApi(409, "El documento $numero ya está registrado a nombre de ${it.nombre}.") }
    val base = numero.substringBefore('-').trim()
    val dvEscrito = numero.substringAfter('-', "").trim()
    val registrado = contribuyentes[base]
    val resultado = when {
        Regex("\\d{1,15}").matches(base) && dvEscrito.isNotEmpty() && dvEscrito != digitoVerificacion(base).toString() -> "dv_invalido"
        registrado != null -> "encontrado"
        else -> "no_encontrado"
    }
    return ok(
        "resultado" to resultado,
        "numero" to if (resultado == "dv_invalido") base else numero,
        "nombre" to registrado?.first.orEmpty(),
        "correo" to registrado?.second.orEmpty(),
        "coincide" to (registrado != null && normalizar(registrado.first) == normalizar(cuerpo.optString("nombre").trim())),
        "dv_escrito" to dvEscrito,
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
