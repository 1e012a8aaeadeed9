package com.norrorix.app.core.network

import java.text.Normalizer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Índice en memoria de las personas para el buscador. Se carga bajando **todas** las personas del
 * servidor ([PersonasApi.descargarTodas]) y guarda el objeto [Persona] completo.
 *
 * El estado vive en un único objeto inmutable ([indice]) para que cargar/agregar sea una sola
 * escritura atómica: un lector concurrente nunca ve la lista de personas en un estado y el
 * índice de búsqueda en otro.
 */
object CatalogoClientes {

    /**
     * buscables[i] is the search text for personas[i]; both lists always have the same length and
     * order.
     */
    private class Indice(val personas: List<Persona>, val buscables: List<String>)

    @Volatile
    private var indice = Indice(emptyList(), emptyList())

    /**
     * An empty download also reads as not loaded.
     */
    val estaCargado: Boolean get() = indice.personas.isNotEmpty()

    /** Descarga todas las personas y reemplaza el índice. Devuelve cuántas quedaron cargadas. */
    suspend fun cargar(): Int {
        val personas = PersonasApi.descargarTodas()
        // El texto buscable (nombre + documento + teléfono, sin acentos) se calcula aquí, una vez
        // por carga, para que cada pulsación recorra el índice sin tocar red ni listas.
        val buscables = personas.map { buscable(it) }
        indice = Indice(personas, buscables)
        return personas.size
    }

    /**
     * Vacía el índice y lo vuelve a cargar en segundo plano, sin bloquear la pantalla.
     * Guardada por el permiso `terceros_ver`: sin él no se dispara la llamada y el índice queda vacío.
     */
    fun precargar() {
        // Clears before the permission check, so a user without the permission never sees an index
        // loaded earlier.
        limpiar()
        if (!Permisos.puede("terceros_ver")) {
            return
        }
        alcancePrecarga.launch {
            runCatching { cargar() } // si falla, el índice queda vacío
        }
    }

    // Ámbito propio: la precarga no depende de la pantalla que la lanzó.
    private val alcancePrecarga = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun limpiar() {
        indice = Indice(emptyList(), emptyList())
    }

    /** Agrega (o actualiza por id o nombre) una persona, para verla al instante sin recargar. */
    fun agregar(persona: Persona) = agregarOActualizar(persona)

    /** Agrega una persona, reemplazando la que tenga el mismo id o el mismo nombre (sin distinguir mayúsculas). */
    fun agregarOActualizar(persona: Persona) {
        // Drops every entry matching either the id or the name, then appends, so an updated person
        // moves to the end of the results.
        val lista = indice.personas.filterNot {
            it.id == persona.id || it.nombre.equals(persona.nombre, ignoreCase = true)
        } + persona
        val buscables = lista.map { buscable(it) }
        indice = Indice(lista, buscables)
    }

    /**
     * Busca por nombre, documento o teléfono en memoria (sin red). Tolera mayúsculas, acentos y el
     * orden de los términos (nombre completo vs. "apellido nombre"), y devuelve coincidencias
     * *parciales*. Si el índice aún no se cargó, devuelve vacío.
     */
    fun buscar(texto: String, limite: Int = 15): List<Persona> {
        val termino = normalizar(texto)
        val palabras = termino.split(' ').filter { it.isNotEmpty() }
        // Blank input returns nothing rather than the whole index.
        if (palabras.isEmpty()) return emptyList()
        // Read the volatile field once so that personas[i] and buscables[i] come from the same
        // snapshot even if a load replaces the index mid-search.
        val idx = indice
        val resultado = ArrayList<Persona>(limite)
        var i = 0
        while (i < idx.personas.size) {
            // Conjuntivo: cada palabra del término aparece en algún campo de la persona
            // (cualquier orden, parcial: "jua per" → "Juan Pérez"; "apellido nombre" → "nombre apellido").
            if (palabras.all { idx.buscables[i].contains(it) }) {
                resultado.add(idx.personas[i])
                // A limite of 0 never stops early, because size is already 1 after the first add,
                // so every match is returned. A negative limite makes the ArrayList constructor
                // throw.
                if (resultado.size == limite) break
            }
            i++
        }
        return resultado
    }

    // Campos buscables de una persona ya normalizados (minúsculas, sin tildes).
    private fun buscable(persona: Persona): String =
        normalizar(listOfNotNull(persona.nombre, persona.nit, persona.telefono).joinToString(" "))

    private fun normalizar(texto: String): String {
        // Minúsculas + plegado de diacríticos ("Pérez" → "perez", "ñ" → "n").
        return Normalizer.normalize(texto.lowercase(), Normalizer.Form.NFD).replace(MARCAS_DE_ACENTO, "")
    }

    private val MARCAS_DE_ACENTO = Regex("\\p{Mn}+")
}
