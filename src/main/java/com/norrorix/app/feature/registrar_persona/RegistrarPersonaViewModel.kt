/*
 * Runs the register-person screen's form: Compose state holds the form, the NIT error and the open
 * dialog, and one-off notices go out through a shared flow. Registering goes in order: local
 * checks, a DIAN lookup through RegistrarPersonaApi, a confirmation dialog, then creation when
 * confirmDialog runs the dialog's action. The data search takes the same lookup path but ends in a
 * dialog that copies the DIAN name and email into the form. The non-zero `trabajando` value gates
 * each network path, so only one runs at a time.
 */
package com.norrorix.app.feature.registrar_persona

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.PersonaFicha
import com.norrorix.app.core.network.RegistrarPersonaApi
import com.norrorix.app.core.network.ValidacionDocumento
import com.norrorix.app.feature.actualizar_persona.AvisoPersona
import com.norrorix.app.feature.actualizar_persona.FormPersona
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * VM de la pantalla "Registrar persona": estado del formulario, estado de los
 * diálogos y la consulta a la DIAN y el registro contra RegistrarPersonaApi.
 * Valida localmente ANTES de consultar la DIAN: NIT obligatorio y no repetido
 * en la sesión, nombre obligatorio, email con formato válido, un rol
 * cliente/proveedor.
 */
class RegistrarPersonaViewModel : ViewModel() {

    /**
     * Replaced whole on every change, never mutated in place, so Compose sees each edit as a new
     * value.
     */
    var form by mutableStateOf(FormPersona())
        private set
    /**
     * Set only by NIT-related failures, so the UI can flag the NIT field apart from the general
     * notices.
     */
    var errorNit by mutableStateOf<AvisoPersona?>(null)
        private set

    /** Texto (recurso) del trabajo en curso; 0 si no hay ninguno. Evita el doble toque. */
    var trabajando by mutableIntStateOf(0)
        internal set
    var dialogo by mutableStateOf<DialogoRegistro?>(null)
        private set

    /** NITs registrados en esta sesión; se rechazan antes de consultar la DIAN. */
    private val nitsRegistrados = mutableListOf<String>()

    /**
     * With no replay, notices emitted while nobody collects are dropped, and tryEmit never
     * suspends; once the eight extra slots are full, further notices are lost.
     */
    private val _avisos = MutableSharedFlow<AvisoPersona>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoPersona> = _avisos.asSharedFlow()

    /** Respuesta válida de la última búsqueda DIAN (para "USAR LOS DATOS"). */
    private var datosDian: ValidacionDocumento? = null

    /**
     * Any edit clears the NIT error, so a stale error never outlives the text it referred to.
     */
    fun editar(cambio: (FormPersona) -> FormPersona) {
        form = cambio(form)
        errorNit = null
    }

    fun cambiarTipoPersona(juridica: Boolean) {
        val nuevoTipo =
            if (juridica) {
                // Only the two codes "13" and "31" are swapped to match the person type; a company
                // gets "31" and a natural person "13", and any other document type is left
                // untouched.
                if (form.tipoDocumento == "13" || form.tipoDocumento == "31") "31" else form.tipoDocumento
            } else {
                if (form.tipoDocumento == "13" || form.tipoDocumento == "31") "13" else form.tipoDocumento
            }
        form = form.copy(tipo = if (juridica) 1 else 0, tipoDocumento = nuevoTipo)
    }

    /**
     * Toggles membership: an absent key is added and a present one removed, so calling it twice
     * restores the original.
     */
    fun alternarFiscal(clave: String) {
        val fiscal = form.fiscal
        form = form.copy(fiscal = if (clave in fiscal) fiscal - clave else fiscal + clave)
    }

    /**
     * NIT failures both mark the field and emit a notice, while other rule failures only emit.
     */
    private fun marcarNit(aviso: AvisoPersona) {
        errorNit = aviso
        _avisos.tryEmit(aviso)
    }

    /**
     * Checks stop at the first failing rule, so only one notice appears per attempt, in this
     * order: NIT, name, email, role.
     */
    private fun validarLocal(): Boolean {
        val f = form
        val nit = f.nit.trim()
        if (nit.isEmpty()) {
            marcarNit(AvisoPersona(R.string.rg_nit_obligatorio))
            return false
        }
        // Compares the trimmed NIT against NITs created in this session; "900" and " 900 " count
        // as the same.
        if (nit in nitsRegistrados) {
            marcarNit(AvisoPersona(R.string.rg_nit_repetido, listOf(nit)))
            return false
        }
        if (f.nombre.isBlank()) {
            _avisos.tryEmit(AvisoPersona(R.string.rg_nombre_obligatorio)); return false
        }
        // Email is optional, so a blank value passes and only text that is present must match
        // EMAIL.
        if (f.email.isNotBlank() && !EMAIL.matches(f.email.trim())) {
            _avisos.tryEmit(AvisoPersona(R.string.rg_email_invalido)); return false
        }
        if (!f.esCliente && !f.esProveedor) {
            _avisos.tryEmit(AvisoPersona(R.string.rg_rol_obligatorio)); return false
        }
        return true
    }

    /** REGISTRAR: valida local, consulta la DIAN y muestra el diálogo que
     *  confirma el registro. */
    fun registrar() {
        // Returns before local validation when a job is running, so a second tap neither validates
        // nor starts a second lookup.
        if (trabajando != 0 || !validarLocal()) return
        // The uppercased name is captured now, so the dialog compares DIAN's name with what the
        // user typed at tap time.
        val nombreEscrito = form.nombre.trim().uppercase()
        trabajando = R.string.rg_validando
        viewModelScope.launch {
            val validacion = try {
                RegistrarPersonaApi.validarDocumento(form.tipoDocumento, form.nit.trim(), nombreEscrito)
            } catch (e: RegistrarPersonaApi.ApiException) {
                // A rejection from the service stops registration with a NIT error; any other API
                // failure becomes null below, which still lets the user register.
                if (e.rechazado) {
                    trabajando = 0
                    marcarNit(AvisoPersona(mensaje = e.message))
                    return@launch
                }
                null   // la DIAN no está disponible: registrar igual
            }
            // Reset before the dialog is shown, so the dialog's confirm can start registration
            // without being blocked by the guard.
            trabajando = 0
            mostrarValidacion(validacion, nombreEscrito)
        }
    }

    /** Respuesta de validación: DV inválido frena con el DV escrito vs el
     *  correcto; los demás muestran el diálogo para registrar. */
    private fun mostrarValidacion(v: ValidacionDocumento?, nombreEscrito: String) {
        // Unlike the other results, dv_invalido shows no dialog; with dvEscrito "5" and numero
        // "900123456", the notice receives both values and the method returns.
        when {
            // DV inválido: frena, con el DV escrito y el número.
            v != null && v.resultado == "dv_invalido" -> {
                marcarNit(AvisoPersona(R.string.rg_dv_invalido, listOf(v.dvEscrito, v.numero)))
                return
            }
            // La DIAN devolvió otro número: se guarda en el formulario.
            v != null && v.numero.isNotBlank() && v.numero != form.nit.trim() ->
                form = form.copy(nit = v.numero)
        }

        // The `!!` calls cannot fail here, because matching "encontrado" or "no_encontrado" means
        // `v` was non-null; any other result, including null, falls to the unavailable dialog.
        dialogo = when (v?.resultado) {
            "encontrado" -> if (v!!.coincide) {
                DialogoRegistro(
                    R.string.rg_dian_titulo, R.string.rg_dian_encontrado,
                    listOf(v.nombre), R.string.rg_registrar, R.string.rg_corregir,
                    AccionDialogo.REGISTRAR,
                )
            } else {
                DialogoRegistro(
                    R.string.rg_dian_titulo, R.string.rg_dian_no_coincide,
                    listOf(v.nombre, nombreEscrito), R.string.rg_registrar_igual,
                    R.string.rg_corregir, AccionDialogo.REGISTRAR,
                )
            }
            "no_encontrado" -> DialogoRegistro(
                R.string.rg_dian_titulo, R.string.rg_dian_no_encontrado,
                listOf(v!!.numero), R.string.rg_registrar_igual, R.string.rg_corregir,
                AccionDialogo.REGISTRAR,
            )
            else -> DialogoRegistro(   // null: la DIAN no disponible
                R.string.rg_dian_titulo, R.string.rg_dian_no_disponible,
                emptyList(), R.string.rg_registrar, R.string.rg_cancelar,
                AccionDialogo.REGISTRAR,
            )
        }
    }

    /**
     * Runs only from confirmDialog, after the lookup dialog, and sends the form trimmed, with the
     * name uppercased as in the lookup.
     */
    private fun registrarTercero() {
        val f = form
        val ficha = PersonaFicha(
            0,
            f.tipo,
            f.tipoDocumento,
            f.nit.trim(),
            f.nombre.trim().uppercase(),
            f.nombreComercial.trim(),
            f.direccion.trim(),
            f.telefono.trim(),
            f.email.trim(),
            f.municipio.trim(),
            f.esCliente,
            f.esProveedor,
            f.credito,
            f.fiscal,
        )
        trabajando = R.string.rg_registrando
        viewModelScope.launch {
            try {
                val creado = RegistrarPersonaApi.crear(ficha)
                // Falls back to the sent NIT when the response's NIT is blank, so the duplicate
                // check still learns about this person.
                nitsRegistrados += creado.nit.ifBlank { ficha.nit }
                val titulo = when {
                    creado.esCliente && creado.esProveedor -> R.string.rg_registrado_ambos
                    creado.esProveedor -> R.string.rg_registrado_proveedor
                    else -> R.string.rg_registrado_cliente
                }
                _avisos.tryEmit(AvisoPersona(titulo, listOf(creado.nombre)))
                // The form is cleared only on success; after a failure the user keeps what was
                // typed and can retry.
                limpiar()
            } catch (e: RegistrarPersonaApi.ApiException) {
                // Any exception other than ApiException is not caught here, but the finally block
                // still resets `trabajando`.
                _avisos.tryEmit(AvisoPersona(mensaje = e.message))
            } finally {
                trabajando = 0
            }
        }
    }

    /** BUSCAR DATOS: consulta la DIAN y ofrece "USAR LOS DATOS" para llenar el
     *  nombre (y el email si trae). */
    fun buscarDatos() {
        // Checks only that the NIT is present, unlike registrar, because this path just reads data
        // from DIAN.
        if (trabajando != 0) return
        val nit = form.nit.trim()
        if (nit.isEmpty()) {
            marcarNit(AvisoPersona(R.string.rg_nit_obligatorio))
            return
        }
        trabajando = R.string.rg_buscando
        viewModelScope.launch {
            val v = try {
                // Here the name is sent trimmed but not uppercased, unlike in registrar.
                RegistrarPersonaApi.validarDocumento(form.tipoDocumento, nit, form.nombre.trim())
            } catch (e: RegistrarPersonaApi.ApiException) {
                // Unlike registrar, an unavailable service ends this search with a notice, because
                // there is nothing to register.
                trabajando = 0
                if (e.rechazado) marcarNit(AvisoPersona(mensaje = e.message))
                else _avisos.tryEmit(AvisoPersona(R.string.rg_dian_no_disponible))
                return@launch
            }
            trabajando = 0
            when {
                v.resultado == "dv_invalido" -> {
                    marcarNit(AvisoPersona(R.string.rg_dv_invalido, listOf(v.dvEscrito, v.numero)))
                    return@launch
                }
                // As in mostrarValidacion, a normalized number from DIAN replaces the typed NIT.
                v.numero.isNotBlank() && v.numero != form.nit.trim() ->
                    form = form.copy(nit = v.numero)
            }
            when (v.resultado) {
                "encontrado" -> {
                    // Kept so that USAR_DATOS in confirmDialog can read it after the dialog
                    // closes; limpiar clears it.
                    datosDian = v
                    dialogo = if (v.correo.isNotBlank()) {
                        DialogoRegistro(
                            R.string.rg_dian_titulo, R.string.rg_datos_dian_email,
                            listOf(v.nombre, v.correo), R.string.rg_usar_datos,
                            R.string.rg_cerrar, AccionDialogo.USAR_DATOS,
                        )
                    } else {
                        DialogoRegistro(
                            R.string.rg_dian_titulo, R.string.rg_datos_dian,
                            listOf(v.nombre), R.string.rg_usar_datos, R.string.rg_cerrar,
                            AccionDialogo.USAR_DATOS,
                        )
                    }
                }
                "no_encontrado" ->
                    _avisos.tryEmit(AvisoPersona(R.string.rg_dian_no_encontrado_corto, listOf(v.numero)))
                else -> _avisos.tryEmit(AvisoPersona(R.string.rg_dian_no_disponible))
            }
        }
    }

    /** LIMPIAR: borra la ficha; si hay datos escritos, pide confirmación. */
    fun pedirLimpiar() {
        val f = form
        // Only text fields and the fiscal keys count as typed data, so a form whose type or roles
        // were the only changes is cleared without asking.
        val hayDatos = f.nit.isNotBlank() || f.nombre.isNotBlank() ||
            f.nombreComercial.isNotBlank() || f.telefono.isNotBlank() || f.email.isNotBlank() ||
            f.direccion.isNotBlank() || f.municipio.isNotBlank() || f.fiscal.isNotEmpty()
        if (!hayDatos) {
            limpiar()
            return
        }
        dialogo = DialogoRegistro(
            R.string.rg_limpiar_titulo, R.string.rg_limpiar_confirmar, emptyList(),
            R.string.rg_limpiar_si, R.string.rg_limpiar_no, AccionDialogo.LIMPIAR,
        )
    }

    private fun limpiar() {
        form = FormPersona()
        errorNit = null
        // Dropping the saved DIAN response keeps a later USAR_DATOS from filling a fresh form with
        // the previous person's data.
        datosDian = null
    }

    fun confirmarDialogo() {
        // Returns if no dialog is open; the dialog is closed before its action runs, so the
        // registration started by REGISTRAR can set a new one.
        val accion = dialogo?.accion ?: return
        dialogo = null
        when (accion) {
            AccionDialogo.REGISTRAR -> registrarTercero()
            AccionDialogo.LIMPIAR -> limpiar()
            AccionDialogo.USAR_DATOS -> {
                // Without a saved response nothing is filled; the response stays after use, so a
                // repeated confirm fills the same values again.
                val v = datosDian ?: return
                // DIAN's email replaces the typed one only when DIAN sent one; otherwise the
                // user's email stays.
                form = form.copy(
                    nombre = v.nombre,
                    email = if (v.correo.isNotBlank()) v.correo else form.email,
                )
                errorNit = null
                _avisos.tryEmit(
                    AvisoPersona(
                        if (v.correo.isNotBlank()) R.string.rg_datos_llenados
                        else R.string.rg_nombre_llenado,
                    ),
                )
            }
        }
    }

    /**
     * Closing does not clear datosDian, so only limpiar or a later search changes the saved
     * response.
     */
    fun cerrarDialogo() { dialogo = null }
}

/** Formato de correo: algo@dominio.ext, sin espacios. */
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
