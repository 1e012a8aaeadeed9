package com.norrorix.app.feature.roles_eventos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.CambioMigracion
import com.norrorix.app.core.network.EventoCatalogo
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.PersonaRol
import com.norrorix.app.core.network.Rol
import com.norrorix.app.core.network.RolesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Estado de la pantalla "Roles y eventos". Carga todo en una sola
 * llamada y resuelve en local las dependencias entre eventos: el catálogo ya
 * trae `depende_de`.
 *
 * Los cambios se aplican de forma optimista y se revierten si el servidor
 * los rechaza; cada guardado vuelve con el registro que devuelve el servidor.
 */
class RolesEventosViewModel : ViewModel() {

    var cargando by mutableStateOf(true); private set
    var mensajeError by mutableStateOf<String?>(null); private set

    var roles by mutableStateOf<List<Rol>>(emptyList()); private set
    var eventos by mutableStateOf<List<EventoCatalogo>>(emptyList()); private set
    var personas by mutableStateOf<List<PersonaRol>>(emptyList()); private set
    var migracion by mutableStateOf<List<CambioMigracion>>(emptyList()); private set

    var pestana by mutableStateOf(0)

    /** Nombre del rol por crear. */
    var nombreNuevo by mutableStateOf("")
    private var proximoIdTemporal = -1

    /** Rol abierto en el acordeón y su borrador de etiqueta y eventos. */
    var rolAbiertoId by mutableStateOf<Int?>(null); private set
    var borradorEtiqueta by mutableStateOf("")
    var borradorEventos by mutableStateOf<Set<String>>(emptySet()); private set

    /** Persona abierta en el editor de excepciones. */
    var personaAbiertaId by mutableStateOf<Int?>(null); private set

    /** Última petición de guardado por persona, para descartar respuestas viejas. */
    private val ultimaPeticion = mutableMapOf<Int, Int>()

    /**
     * Up to 8 notices queue for a slow collector. Past that, tryEmit returns false and the notice
     * is dropped.
     */
    private val _avisos = MutableSharedFlow<AvisoRoles>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoRoles> = _avisos.asSharedFlow()

    init {
        cargar()
    }

    val rolAbierto: Rol? get() = roles.firstOrNull { it.id == rolAbiertoId }

    val personaAbierta: PersonaRol? get() = personas.firstOrNull { it.id == personaAbiertaId }

    /** Catálogo agrupado por grupo, en orden de aparición. */
    val grupos: List<Pair<String, List<EventoCatalogo>>> get() = eventos.groupBy { it.grupo }.toList()

    /** ¿Hay cambios sin guardar en el editor abierto? La etiqueta o las
     *  casillas no coinciden con lo guardado del rol. */
    val rolSucio: Boolean get() {
        val rol = rolAbierto ?: return false
        // Events are compared as sets, so order alone never marks the draft dirty.
        return borradorEtiqueta.trim() != rol.etiqueta || borradorEventos != rol.eventos.toSet()
    }

    fun cargar() {
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                RolesApi.cargar().let { d ->
                    roles = d.roles; eventos = d.eventos; personas = d.personas; migracion = d.migracion
                }
            } catch (e: LobbyApi.ApiException) {
                mensajeError = e.message
            } finally {
                // This runs after both success and failure, so the spinner always stops.
                cargando = false
            }
        }
    }

    // ---- dependencias entre eventos ----
    private fun dependeDe(clave: String): String = eventos.firstOrNull { it.clave == clave }?.dependeDe.orEmpty()

    private fun dependenDe(clave: String): List<String> =
        eventos.filter { it.dependeDe == clave }.map { it.clave }

    /** Bloqueado si el evento exige un módulo que no se tiene. */
    fun bloqueado(evento: EventoCatalogo): Boolean =
        evento.modulo.isNotEmpty() && !Permisos.tieneModulo(evento.modulo)

    fun rolPorClave(clave: String): Rol? = roles.firstOrNull { it.clave == clave }

    // ---- acciones globales ----
    fun crearRol() {
        val etiqueta = nombreNuevo.trim()
        if (etiqueta.isEmpty()) { _avisos.tryEmit(AvisoRoles(R.string.re_falta_nombre)); return }
        // Temporary ids count down from -1, so several pending creations never share an id. "…" is
        // the clave until the server returns the real role.
        val optimista = Rol(proximoIdTemporal--, "…", etiqueta, emptyList())
        roles = roles + optimista
        nombreNuevo = ""
        viewModelScope.launch {
            try {
                val creado = RolesApi.crear(etiqueta)
                // The role is matched by temporary id, so the confirmed one keeps its place in the
                // list.
                roles = roles.map { if (it.id == optimista.id) creado else it }
                _avisos.tryEmit(AvisoRoles(R.string.re_rol_creado, listOf(creado.etiqueta)))
                // The new role opens only if nothing else is open, to avoid stealing the editor.
                if (rolAbiertoId == null && personaAbiertaId == null) abrirRol(creado.id)
            } catch (e: LobbyApi.ApiException) {
                roles = roles.filterNot { it.id == optimista.id }
                // The typed name is restored only if the user has not started typing another.
                if (nombreNuevo.isEmpty()) nombreNuevo = etiqueta
                avisar(e.message)
            }
        }
    }

    /** Un rol recién creado que el servidor aún no confirma lleva id negativo. */
    fun esTemporal(rol: Rol) = rol.id < 0

    // ---- acordeón de rol ----
    fun abrirRol(id: Int) {
        val rol = roles.firstOrNull { it.id == id } ?: return
        // A role not yet confirmed has no server id to save against, so it cannot be opened.
        if (esTemporal(rol)) return
        // Only one editor, role or person, is open at a time.
        personaAbiertaId = null
        rolAbiertoId = id
        borradorEtiqueta = rol.etiqueta
        borradorEventos = rol.eventos.toSet()
    }

    fun cerrarRol() { rolAbiertoId = null }

    fun alternarEvento(clave: String, marcar: Boolean) {
        borradorEventos = aplicarConDependencias(borradorEventos, listOf(clave), marcar)
    }

    /** Alternar grupo: al marcar se añade también la cadena de dependencias;
     *  al desmarcar se quitan los eventos que dependen. Los eventos bloqueados
     *  por módulo no se tocan. */
    fun alternarGrupo(delGrupo: List<EventoCatalogo>, marcar: Boolean) {
        val claves = delGrupo.filterNot { bloqueado(it) }.map { it.clave }
        borradorEventos = aplicarConDependencias(borradorEventos, claves, marcar)
    }

    private fun aplicarConDependencias(actual: Set<String>, claves: List<String>, marcar: Boolean): Set<String> {
        val out = actual.toMutableSet()
        for (clave in claves) {
            if (marcar) {
                out.add(clave)
                var dep = dependeDe(clave)
                // The loop stops once a prerequisite is already marked, because out.add returns
                // false. Its chain is then left alone, and a cycle in dependeDe cannot loop
                // forever.
                while (dep.isNotEmpty() && out.add(dep)) dep = dependeDe(dep)
            } else {
                out.remove(clave)
                quitarArrastre(out, clave)
            }
        }
        return out
    }

    private fun quitarArrastre(out: MutableSet<String>, clave: String) {
        for (hijo in dependenDe(clave)) {
            // Recursion continues only through children that were actually removed. The
            // descendants of an unmarked child are left untouched, and cycles end.
            if (out.remove(hijo)) quitarArrastre(out, hijo)
        }
    }

    /** Guarda la etiqueta y los eventos marcados, en el orden del catálogo. */
    fun guardarRol() {
        val rol = rolAbierto ?: return
        val etiqueta = borradorEtiqueta.trim()
        if (etiqueta.isEmpty()) { _avisos.tryEmit(AvisoRoles(R.string.re_nombre_vacio)); return }
        // Keys are saved in catalog order, not click order. Drafted keys absent from the catalog
        // are dropped.
        val suites = eventos.map { it.clave }.filter { it in borradorEventos }
        roles = roles.map { if (it.id == rol.id) it.copy(etiqueta = etiqueta, eventos = suites) else it }
        rolAbiertoId = null
        viewModelScope.launch {
            try {
                val guardado = RolesApi.actualizar(rol.id, etiqueta, suites)
                roles = roles.map { if (it.id == rol.id) guardado else it }
                _avisos.tryEmit(AvisoRoles(R.string.re_rol_guardado, listOf(guardado.etiqueta)))
            } catch (e: LobbyApi.ApiException) {
                // This restores the role exactly as captured before the optimistic change.
                roles = roles.map { if (it.id == rol.id) rol else it } // revertir
                // The attempted draft is reopened only if no other editor took focus, so the edit
                // is not lost.
                if (rolAbiertoId == null && personaAbiertaId == null) {
                    rolAbiertoId = rol.id; borradorEtiqueta = etiqueta; borradorEventos = suites.toSet()
                }
                avisar(e.message)
            }
        }
    }

    /** Eliminar el rol abierto. La baja es optimista (el rol desaparece al
     *  instante) y se revierte en su posición si el servidor la rechaza. */
    fun eliminarRol() {
        val rol = rolAbierto ?: return
        val posicion = roles.indexOf(rol); if (posicion == -1) return
        roles = roles.filterNot { it.id == rol.id }
        rolAbiertoId = null
        viewModelScope.launch {
            try {
                RolesApi.eliminar(rol.id)
                _avisos.tryEmit(AvisoRoles(R.string.re_rol_eliminado, listOf(rol.etiqueta)))
            } catch (e: LobbyApi.ApiException) {
                // The list may have shrunk meanwhile, so the index is capped. For example,
                // position 5 with only 3 roles left appends at index 3.
                roles = roles.toMutableList().also { it.add(posicion.coerceAtMost(it.size), rol) }
                avisar(e.message)
            }
        }
    }

    // ---- panel de personas: excepciones por persona ----
    fun abrirPersona(id: Int) {
        rolAbiertoId = null
        personaAbiertaId = id
    }

    fun cerrarPersona() { personaAbiertaId = null }

    fun irAlRolDe(persona: PersonaRol) {
        val rol = rolPorClave(persona.rol) ?: return
        pestana = 0
        abrirRol(rol.id)
    }

    /** Eventos efectivos = rol + adicionales - revocados. */
    fun efectivos(persona: PersonaRol): Set<String> {
        val base = (rolPorClave(persona.rol)?.eventos).orEmpty().toMutableSet()
        base.addAll(persona.mas)
        // Revocations are applied after additions, so a key in both mas and menos ends up absent.
        base.removeAll(persona.menos.toSet())
        return base
    }

    /**
     * Al dar un evento se dan también aquellos de los que depende; al quitarlo
     * se quitan los que dependen de él, para que la excepción no quede inválida.
     */
    fun alternarExcepcion(persona: PersonaRol, clave: String, ahoraTiene: Boolean) {
        val base = (rolPorClave(persona.rol)?.eventos).orEmpty().toSet()
        val mas = persona.mas.toMutableSet()
        val menos = persona.menos.toMutableSet()
        aplicarExcepcion(mas, menos, base, clave, ahoraTiene)
        if (ahoraTiene) {
            var dep = dependeDe(clave)
            // A prerequisite seen before ends the walk, so a cycle in dependeDe cannot loop forever.
            val vistos = mutableSetOf(clave)
            while (dep.isNotEmpty() && vistos.add(dep)) { aplicarExcepcion(mas, menos, base, dep, true); dep = dependeDe(dep) }
        } else {
            arrastrarExcepcion(mas, menos, base, clave)
        }
        val orden = eventos.map { it.clave }
        guardarExcepciones(persona, orden.filter { it in mas }, orden.filter { it in menos })
    }

    /** Solo es excepción si difiere del rol: si coincide, se retira (no hay nada que revocar). */
    private fun aplicarExcepcion(
        mas: MutableSet<String>, menos: MutableSet<String>,
        base: Set<String>, clave: String, ahoraTiene: Boolean,
    ) {
        mas.remove(clave); menos.remove(clave)
        // If the wanted state equals the role's own, the key is left in neither set. For example,
        // a base with "x" and ahoraTiene true leaves "x" out of both mas and menos.
        if (ahoraTiene == (clave in base)) return
        if (ahoraTiene) mas.add(clave) else menos.add(clave)
    }

    private fun arrastrarExcepcion(
        mas: MutableSet<String>, menos: MutableSet<String>, base: Set<String>, clave: String,
        vistos: MutableSet<String> = mutableSetOf(clave),
    ) {
        for (hijo in dependenDe(clave)) {
            // Each event is revoked once, so a cycle among dependents ends.
            if (!vistos.add(hijo)) continue
            aplicarExcepcion(mas, menos, base, hijo, false)
            arrastrarExcepcion(mas, menos, base, hijo, vistos)
        }
    }

    /** Quitar todas las excepciones de una persona. */
    fun quitarExcepciones(persona: PersonaRol) {
        // Nothing is sent when there is nothing to clear.
        if (persona.mas.isEmpty() && persona.menos.isEmpty()) return
        guardarExcepciones(persona, emptyList(), emptyList())
        // The notice is shown before the server confirms. A failure later reverts the change and
        // shows an error.
        _avisos.tryEmit(AvisoRoles(R.string.re_excepciones_quitadas, listOf(persona.username)))
    }

    private fun guardarExcepciones(persona: PersonaRol, mas: List<String>, menos: List<String>) {
        val original = personas.firstOrNull { it.id == persona.id } ?: return
        reemplazarPersona(original.copy(mas = mas, menos = menos))
        // The sequence is per person and starts at 1.
        val secuencia = (ultimaPeticion[persona.id] ?: 0) + 1
        ultimaPeticion[persona.id] = secuencia
        viewModelScope.launch {
            try {
                val (guardadoMas, guardadoMenos) = RolesApi.guardarExcepciones(persona.id, mas, menos)
                // Only the newest request for this person may apply its result. For example, if
                // requests 1 and 2 are in flight and 1 answers last, its answer is ignored.
                if (ultimaPeticion[persona.id] != secuencia) return@launch
                personas.firstOrNull { it.id == persona.id }
                    ?.let { reemplazarPersona(it.copy(mas = guardadoMas, menos = guardadoMenos)) }
            } catch (e: LobbyApi.ApiException) {
                // A failed request rolls back only if no newer one was started. Otherwise the
                // newer optimistic state stays, but the error is still shown.
                if (ultimaPeticion[persona.id] == secuencia) reemplazarPersona(original)
                avisar(e.message)
            }
        }
    }

    private fun reemplazarPersona(nueva: PersonaRol) {
        personas = personas.map { if (it.id == nueva.id) nueva else it }
    }

    fun cerrarMigracion() {
        migracion = emptyList()
        // The banner is cleared locally whatever the server answers, and failures are ignored.
        viewModelScope.launch { runCatching { RolesApi.cerrarAvisoMigracion() } }
    }

    private fun avisar(msg: String?) { _avisos.tryEmit(AvisoRoles(mensaje = msg ?: "No se pudo completar la operación.")) }
}
