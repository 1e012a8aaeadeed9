package com.norrorix.app.feature.reporte_personas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.PersonaReporte
import com.norrorix.app.core.network.ReportePersonasApi
import kotlinx.coroutines.launch

/**
 * ViewModel del Reporte de Personas. Carga la lista de personas (clientes y
 * proveedores), permite filtrar por rol (Todos/Clientes/Proveedores) y buscar por
 * nombre, NIT, teléfono o municipio, y mantiene la persona cuyo detalle se
 * muestra en el modal.
 *
 * La búsqueda y el filtro se aplican en memoria sobre [personas].
 */
class ReportePersonasViewModel : ViewModel() {

    var personas by mutableStateOf<List<PersonaReporte>>(emptyList())
        private set
    /**
     * Starts true because init launches the first load right away.
     */
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** Rol del segmentado: null = Todos, "cliente" = Clientes, "proveedor" = Proveedores. */
    var rol by mutableStateOf<String?>(null)
    var buscar by mutableStateOf("")

    /** Persona que se muestra en el modal de detalle (null = modal cerrado). */
    var seleccionada by mutableStateOf<PersonaReporte?>(null)

    /** Indica si hay que recargar el reporte al volver a la pantalla. */
    var recargarAlVolver = false

    init {
        cargar()
    }

    /**
     * Only ReportePersonasApi.ApiException becomes mensajeError; on that error the previous
     * personas list is kept.
     */
    fun cargar() {
        viewModelScope.launch {
            try {
                personas = ReportePersonasApi.listar()
                // A successful reload clears any earlier error.
                mensajeError = null
            } catch (e: ReportePersonasApi.ApiException) {
                mensajeError = e.message
            } finally {
                // Runs on success and on a caught error, so the loading state always ends.
                cargando = false
            }
        }
    }

    /** Personas visibles según el rol seleccionado y el texto de búsqueda. */
    val visibles: List<PersonaReporte>
        get() {
            // Surrounding spaces are ignored, so a query of only spaces shows every person.
            val q = buscar.trim()
            return personas.filter { p ->
                // Filtro por rol.
                if (rol != null) {
                    // Any non-null rol other than "cliente" or "proveedor" matches no one.
                    val cumple = when (rol) {
                        "cliente" -> p.esCliente
                        "proveedor" -> p.esProveedor
                        else -> false
                    }
                    if (!cumple) return@filter false
                }
                // Filtro por búsqueda en memoria: nombre, NIT, teléfono, municipio.
                if (q.isEmpty()) return@filter true
                val campos = listOf(p.nombre, p.nit, p.telefono, p.municipio)
                campos.any { it.contains(q, ignoreCase = true) }
            }
        }
}
