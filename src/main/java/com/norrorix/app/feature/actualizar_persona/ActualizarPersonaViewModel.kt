package com.norrorix.app.feature.actualizar_persona

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norrorix.app.R
import com.norrorix.app.core.network.ActualizarPersonaApi
import com.norrorix.app.core.network.PersonaFicha

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Estado de "Actualizar persona" (cliente/proveedor).
 *
 *  - Búsqueda de personas, selección y formulario como Compose state.
 *  - Avisos de éxito/error como eventos one-shot.
 */
class ActualizarPersonaViewModel : ViewModel() {

    // --- Búsqueda y selección ---
    var busqueda by mutableStateOf(""); private set
    var resultados by mutableStateOf<List<PersonaFicha>>(emptyList()); private set
    var mostrandoResultados by mutableStateOf(false); private set

    // Mensaje del resultado de búsqueda (p. ej. fallo de red). Null si no hay.
    var mensajeBusqueda by mutableStateOf<String?>(null); private set

    var personaId by mutableStateOf<Int?>(null); private set

    // --- Formulario ---
    var form by mutableStateOf(FormPersona())
        private set

    // --- Estado de guardado ---
    // true mientras se guarda; evita el doble envío.
    var guardando by mutableStateOf(false); private set

    // true mientras se carga la persona por id.
    var cargando by mutableStateOf(false); private set
    private var precargado: Int? = null

    // --- Eventos one-shot (avisos) ---
    private val _avisos = MutableSharedFlow<AvisoPersona>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoPersona> = _avisos.asSharedFlow()

    private var busquedaJob: Job? = null
    private var ultimaBusqueda = 0

    /** Búsqueda con debounce y descarte de respuestas viejas. */
    fun cambiarBusqueda(texto: String) {
        busqueda = texto
        busquedaJob?.cancel()
        val q = texto.trim()
        // Under two characters, the panel closes and no request is made.
        if (q.length < 2) { resultados = emptyList(); mostrandoResultados = false; return }

        // Each search takes a new number. A response applies only if its number is still the
        // latest, so a reply that lands after a newer search has started is dropped even though
        // cancel did not stop it.
        val reqId = ++ultimaBusqueda
        busquedaJob = viewModelScope.launch {
            // Debounce: typing again within 200 ms cancels this job before the request is sent.
            delay(200)
            try {
                val r = ActualizarPersonaApi.buscar(q)
                if (reqId != ultimaBusqueda) return@launch
                resultados = r; mensajeBusqueda = null; mostrandoResultados = true
            } catch (e: ActualizarPersonaApi.ApiException) {
                if (reqId != ultimaBusqueda) return@launch
                // Mostrar el motivo del fallo en el panel de resultados.
                resultados = emptyList()
                mensajeBusqueda = e.message; mostrandoResultados = true
            }
        }
    }

    fun seleccionar(p: PersonaFicha) {
        mostrandoResultados = false
        // Bumping the counter makes any response still in flight fail the reqId check, so it
        // cannot reopen the results over the selection.
        busquedaJob?.cancel(); ultimaBusqueda++   // anula cualquier búsqueda en vuelo
        personaId = p.id
        // Assigned directly rather than through cambiarBusqueda, so showing the name starts no new
        // search.
        busqueda = p.nombre
        form = FormPersona(
            tipo = p.tipo,
            // Respeta el tipo de identificación guardado.
            // Si viene en blanco, inferir por tipo de persona:
            // jurídica → 31; natural → 13.
            tipoDocumento = p.tipoDocumento.ifBlank { if (p.tipo == 1) "31" else "13" },
            nit = p.nit, nombre = p.nombre, nombreComercial = p.nombreComercial,
            direccion = p.direccion, telefono = p.telefono, email = p.email, municipio = p.municipio,
            esCliente = p.esCliente, esProveedor = p.esProveedor, credito = p.credito, fiscal = p.fiscal
        )
    }

    /**
     * Carga la persona por id y, al terminar, reutiliza [seleccionar] para
     * pintar el formulario. No vuelve a cargar si el id ya se pidió.
     */
    fun precargar(id: Int) {
        if (precargado == id) return
        // The id is marked before the request, so a later call with the same id returns early even
        // if this load failed.
        precargado = id
        cargando = true
        viewModelScope.launch {
            try {
                val persona = ActualizarPersonaApi.obtener(id)
                seleccionar(persona)
            } catch (e: ActualizarPersonaApi.ApiException) {
                avisar(e.message)
            } finally { cargando = false }
        }
    }

    /**
     * The lambda receives the current form, e.g. editar { copy(nombre = x) }.
     */
    fun editar(cambio: FormPersona.() -> FormPersona) { form = form.cambio() }

    fun cambiarTipoPersona(juridica: Boolean) {
        // Si el tipo de identificación actual es uno de los típicos (13/31), se
        // ajusta al del nuevo tipo de persona; cualquier otro se respeta.
        val doc = form.tipoDocumento
        val nuevoDoc = when (doc) {
            "13", "31" -> if (juridica) "31" else "13"
            else -> doc
        }
        form = form.copy(tipo = if (juridica) 1 else 0, tipoDocumento = nuevoDoc)
    }

    fun alternarFiscal(clave: String) {
        // Toggles membership, e.g. with fiscal {"A"}: "A" gives {}, and "B" gives {"A","B"}.
        val nuevo = if (clave in form.fiscal) form.fiscal - clave else form.fiscal + clave
        form = form.copy(fiscal = nuevo)
    }

    // --- Guardado ---
    fun guardar() {
        val id = personaId ?: return            // sin persona seleccionada
        if (guardando) return
        // Snapshot, so edits made while the save runs do not change what is sent.
        val f = form
        val persona = PersonaFicha(
            id = id, tipo = f.tipo, tipoDocumento = f.tipoDocumento,
            nit = f.nit.trim(), nombre = f.nombre.trim(), nombreComercial = f.nombreComercial.trim(),
            direccion = f.direccion.trim(), telefono = f.telefono.trim(), email = f.email.trim(),
            municipio = f.municipio.trim(),
            esCliente = f.esCliente, esProveedor = f.esProveedor, credito = f.credito, fiscal = f.fiscal
        )
        // Set before launching, on the caller's thread, so a second tap returns at the guard
        // above.
        guardando = true
        viewModelScope.launch {
            try {
                val guardada = ActualizarPersonaApi.guardar(persona)
                // tryEmit never suspends. With no collector the notice is lost, since the flow
                // keeps no replay.
                _avisos.tryEmit(AvisoPersona(R.string.ap_actualizado, listOf(guardada.nombre)))
                // Clearing personaId makes guardar return early until another person is selected.
                limpiar()
            } catch (e: ActualizarPersonaApi.ApiException) {
                avisar(e.message)
            } finally { guardando = false }
        }
    }

    private fun limpiar() {
        personaId = null; form = FormPersona()
        busqueda = ""; resultados = emptyList(); mostrandoResultados = false
    }

    private fun avisar(mensaje: String?) {
        _avisos.tryEmit(AvisoPersona(mensaje = mensaje ?: "No se pudo completar la operación."))
    }
}
