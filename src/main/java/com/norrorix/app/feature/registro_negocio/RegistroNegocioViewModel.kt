package com.norrorix.app.feature.registro_negocio

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.dispositivo.IdInstalacion
import com.norrorix.app.core.network.AuthApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Estado y lógica del registro de un negocio nuevo, en tres pasos guiados.
 *
 * Recolecta los datos en pasos, valida cada uno, comprueba la disponibilidad
 * del usuario y, al final, envía todo de una vez para crear el negocio.
 */
class RegistroNegocioViewModel(application: Application) : AndroidViewModel(application) {

    var paso by mutableStateOf(PasoRegistro.NEGOCIO)
        private set

    /**
     * The plan and document type start at the first entries, "basico" and "id".
     */
    var plan by mutableStateOf(PLANES.first().first); private set
    var negocio by mutableStateOf(""); private set
    var nombreCompleto by mutableStateOf(""); private set
    var tipoDocumento by mutableStateOf(TIPOS_DOCUMENTO.first().first); private set
    var documento by mutableStateOf(""); private set
    // Ubicación. El país por defecto es el primero de la lista.
    var pais by mutableStateOf(PAISES.first().nombre); private set
    var departamento by mutableStateOf(""); private set
    var ciudad by mutableStateOf(""); private set
    var direccion by mutableStateOf(""); private set

    var usuario by mutableStateOf(""); private set
    /** Indicativo del celular. Por defecto el del primer país de la lista. */
    var indicativo by mutableStateOf(PAISES.first().indicativo); private set
    var telefono by mutableStateOf(""); private set
    var correo by mutableStateOf(""); private set
    var contrasena by mutableStateOf(""); private set
    var confirmacion by mutableStateOf(""); private set

    /** Reglas de la contraseña evaluadas en vivo. */
    var reglasContrasena by mutableStateOf(ReglasContrasena()); private set

    var estadoUsuario by mutableStateOf<EstadoUsuario>(EstadoUsuario.Vacio); private set
    var errores by mutableStateOf<Map<CampoRegistro, String>>(emptyMap()); private set
    var cargando by mutableStateOf(false); private set
    var mensajeError by mutableStateOf<String?>(null); private set
    /** True cuando ya se tocó "Crear mi cuenta" y se espera la verificación. */
    var pidiendoCaptcha by mutableStateOf(false); private set

    /** Usuario creado al éxito: la pantalla muestra la confirmación. */
    var usuarioCreado by mutableStateOf<String?>(null); private set

    /**
     * Holds the latest availability check so the next change can cancel it.
     */
    private var comprobacionUsuario: Job? = null
    private var esperaCaptcha: Job? = null
    /** Cuándo se abrió el formulario, para medir cuánto tardó al enviarlo. */
    private val abiertoEn = System.currentTimeMillis()

    /** True si el país elegido es Colombia. */
    val esColombia get() = pais == "Colombia"

    // ── Edición: se limpia el error del campo al cambiar su valor ────────────

    fun alCambiarPlan(valor: String) { plan = valor; limpiar(CampoRegistro.PLAN) }
    fun alCambiarNegocio(valor: String) { negocio = valor; limpiar(CampoRegistro.NEGOCIO) }
    fun alCambiarNombreCompleto(valor: String) {
        // Solo letras y espacios (acepta tildes).
        nombreCompleto = valor.filter { it.isLetter() || it.isWhitespace() }
        limpiar(CampoRegistro.NOMBRE)
    }
    fun alCambiarDepartamento(valor: String) { departamento = valor; limpiar(CampoRegistro.DEPARTAMENTO) }
    fun alCambiarCiudad(valor: String) { ciudad = valor; limpiar(CampoRegistro.CIUDAD) }
    fun alCambiarDireccion(valor: String) { direccion = valor; limpiar(CampoRegistro.DIRECCION) }
    fun alCambiarCorreo(valor: String) { correo = valor; limpiar(CampoRegistro.CORREO) }
    fun alCambiarIndicativo(valor: String) { indicativo = valor }

    fun alCambiarTipoDocumento(valor: String) {
        tipoDocumento = valor
        // El documento es siempre numérico (CC/pasaporte/NIT): se filtra al elegir.
        documento = documento.filter { it.isDigit() }
        limpiar(CampoRegistro.TIPO_DOCUMENTO)
    }
    fun alCambiarDocumento(valor: String) {
        // Solo números, sin importar el tipo: el documento nunca es texto.
        documento = valor.filter { it.isDigit() }
        limpiar(CampoRegistro.DOCUMENTO)
    }
    fun alCambiarPais(valor: String) {
        // This must be computed before pais is overwritten.
        val cambio = valor != pais
        pais = valor
        // El indicativo sigue al país elegido.
        PAISES.firstOrNull { it.nombre == valor }?.let { indicativo = it.indicativo }
        if (cambio) {
            // Cambió el país: el depto/ciudad de antes no aplica al nuevo.
            departamento = ""
            ciudad = ""
        }
        limpiar(CampoRegistro.PAIS)
    }

    /** Elegir depto: si la ciudad elegida ya no vale, se borra. */
    fun alElegirDepartamento(valor: String, ciudadSigueValiendo: Boolean) {
        departamento = valor
        if (!ciudadSigueValiendo) ciudad = ""
        limpiar(CampoRegistro.DEPARTAMENTO)
    }

    /** Elegir ciudad: trae el depto que le toca. */
    fun alElegirCiudad(nombre: String, departamentoDeLaCiudad: String) {
        ciudad = nombre
        departamento = departamentoDeLaCiudad
        limpiar(CampoRegistro.CIUDAD)
        limpiar(CampoRegistro.DEPARTAMENTO)
    }

    fun alCambiarTelefono(valor: String) {
        // Solo números, máximo 10 (el formato del celular).
        telefono = valor.filter { it.isDigit() }.take(10)
        limpiar(CampoRegistro.TELEFONO)
    }

    fun alCambiarContrasena(valor: String) {
        contrasena = valor
        // Example: "Abc12.x" meets every rule, with 7 characters, lower case, upper case, a digit
        // and '.' from SIMBOLOS. An empty value fails sinEspacios too.
        reglasContrasena = ReglasContrasena(
            largo = valor.length >= 7,
            minuscula = valor.any { it.isLowerCase() },
            mayuscula = valor.any { it.isUpperCase() },
            numero = valor.any { it.isDigit() },
            simbolo = valor.any { it in SIMBOLOS },
            sinEspacios = valor.isNotEmpty() && valor.none { it.isWhitespace() }
        )
        limpiar(CampoRegistro.CONTRASENA)
    }

    fun alCambiarConfirmacion(valor: String) { confirmacion = valor; limpiar(CampoRegistro.CONFIRMACION) }

    /** El usuario: se comprueba disponibilidad solo si tiene un formato válido. */
    fun alCambiarUsuario(valor: String) {
        // The stored name is trimmed. Inner spaces still fail USUARIO_VALIDO.
        usuario = valor.trim()
        limpiar(CampoRegistro.USUARIO)
        // Each change cancels the previous check, so a typed name triggers at most one request
        // once typing stops.
        comprobacionUsuario?.cancel()

        // A name with a bad format resets the status with no request, so no stale Tomado stays
        // shown.
        if (usuario.isEmpty() || !USUARIO_VALIDO.matches(usuario)) {
            estadoUsuario = EstadoUsuario.Vacio
            return
        }
        estadoUsuario = EstadoUsuario.Comprobando
        comprobacionUsuario = viewModelScope.launch {
            delay(400) // espera a que termine de escribir
            // The name is read after the 400 ms pause, so the request is made for the latest
            // value, not the one that started this job.
            val actual = usuario
            val resultado = try {
                val d = AuthApi.usuarioDisponible(actual)
                if (d.disponible) EstadoUsuario.Disponible else EstadoUsuario.Tomado(d.sugerencia)
            } catch (e: AuthApi.ApiException) {
                EstadoUsuario.NoSePudo
            }
            // Only a result for the name that is still in the field is applied. A reply for an
            // older name that comes back late is dropped, even if its job was not cancelled in
            // time.
            if (actual == usuario) estadoUsuario = resultado
        }
    }

    fun usarSugerencia(sugerencia: String) = alCambiarUsuario(sugerencia)

    // ── Navegación entre pasos ───────────────────────────────────────────────

    fun atras() {
        mensajeError = null
        // NEGOCIO is the first step, so going back from it stays there.
        paso = when (paso) {
            PasoRegistro.CUENTA -> PasoRegistro.UBICACION
            PasoRegistro.UBICACION -> PasoRegistro.NEGOCIO
            PasoRegistro.NEGOCIO -> PasoRegistro.NEGOCIO
        }
    }

    /** Valida el paso actual; si está todo bien avanza al siguiente. */
    fun siguiente() {
        if (!validar(paso)) return
        mensajeError = null
        paso = when (paso) {
            PasoRegistro.NEGOCIO -> PasoRegistro.UBICACION
            PasoRegistro.UBICACION -> PasoRegistro.CUENTA
            // CUENTA is the last step. Sending is done through crearCuenta, not siguiente.
            PasoRegistro.CUENTA -> PasoRegistro.CUENTA
        }
    }

    // ── Envío ────────────────────────────────────────────────────────────────

    /**
     * Crea el negocio, detrás de una verificación que se pide al tocar el
     * botón. Primero valida el paso de la cuenta: si falta algo, no pide
     * verificación.
     */
    fun crearCuenta() {
        // Blocks a second submit while the verification is pending or the data is being sent.
        if (cargando || pidiendoCaptcha) return
        // Only the account step is checked here. The earlier steps were checked when siguiente
        // left them.
        if (!validar(PasoRegistro.CUENTA)) return
        mensajeError = null
        pidiendoCaptcha = true

        // Si nadie responde (sin conexión, o se canceló), destraba el botón.
        esperaCaptcha?.cancel()
        esperaCaptcha = viewModelScope.launch {
            // After 120 s with no token and no failure, the flow ends as "vencido" and the button
            // works again.
            delay(120_000)
            if (pidiendoCaptcha) alFallarCaptcha("vencido")
        }
    }

    /** La verificación terminó bien: ahora sí se crea el negocio. */
    fun alRecibirTokenCaptcha(token: String) {
        // A token that arrives after a timeout, after a failure or during a send is ignored.
        if (cargando || !pidiendoCaptcha) return
        esperaCaptcha?.cancel()
        // The flag is cleared before enviar sets cargando, so only one of the two guards in
        // crearCuenta is active at a time.
        pidiendoCaptcha = false
        enviar(token)
    }

    /** La verificación no salió (cancelada, sin conexión, no disponible). */
    fun alFallarCaptcha(codigo: String) {
        esperaCaptcha?.cancel()
        pidiendoCaptcha = false
        // Any code not listed gets the generic message.
        mensajeError = when (codigo) {
            "vencido" -> "La verificación se venció. Toque otra vez “Crear mi cuenta”."
            "no_disponible" -> "La verificación no está disponible en este momento. Intente más tarde."
            "sin_conexion" -> "No se pudo conectar para confirmar que es una persona. Revise su conexión."
            else -> "No pudimos confirmar que es una persona. Vuelva a intentarlo."
        }
    }

    /** Manda los datos (ya con la verificación pasada) y crea el negocio. */
    private fun enviar(token: String) {
        cargando = true
        viewModelScope.launch {
            try {
                // Text fields are trimmed before sending. The password and the code are sent
                // exactly as entered.
                val datos = AuthApi.DatosRegistroNegocio(
                    plan = plan,
                    business = negocio.trim(),
                    fullname = nombreCompleto.trim(),
                    doctype = tipoDocumento,
                    docnumber = documento.trim(),
                    address = direccion.trim(),
                    country = pais.trim(),
                    state = departamento.trim(),
                    city = ciudad.trim(),
                    username = usuario.trim(),
                    phonecode = indicativo,
                    phone = telefono.trim(),
                    email = correo.trim(),
                    password = contrasena,
                    tiempoLlenadoMs = System.currentTimeMillis() - abiertoEn,
                    turnstileToken = token,
                    dispositivoId = IdInstalacion.obtener(getApplication())
                )
                val r = AuthApi.registrarNegocio(datos)
                usuarioCreado = r.usuario
            } catch (e: AuthApi.ApiException) {
                mensajeError = mensajeDe(e)
            } finally {
                // cargando is cleared on success, on an API error and on any other exit from the
                // block.
                cargando = false
            }
        }
    }

    /**
     * The order matters. The codigo checks come before the status check, so a 429 whose codigo is
     * "captcha" shows the verification message.
     */
    private fun mensajeDe(e: AuthApi.ApiException): String = when {
        e.codigo == "captcha" -> "No pudimos confirmar que es una persona. Vuelva a intentarlo."
        e.codigo == "dispositivo" -> "Ya se crearon varios negocios desde este dispositivo. Intente de nuevo mañana."
        e.status == 429 -> "Se hicieron demasiados intentos seguidos. Espere una hora e intente de nuevo."
        else -> e.message ?: "No se pudo completar el registro. Intente de nuevo en unos minutos."
    }

    // ── Validación ───────────────────────────────────────────────────────────

    private fun limpiar(campo: CampoRegistro) {
        // The map is reassigned only when the field had an error. Most keystrokes then cause no
        // state write.
        if (errores.containsKey(campo)) errores = errores - campo
    }

    /** Valida un paso. Devuelve true si no hay errores. */
    private fun validar(paso: PasoRegistro): Boolean {
        val e = mutableMapOf<CampoRegistro, String>()
        val requerido = "Este campo es obligatorio."

        when (paso) {
            PasoRegistro.NEGOCIO -> {
                if (plan.isBlank()) e[CampoRegistro.PLAN] = requerido
                if (negocio.isBlank()) e[CampoRegistro.NEGOCIO] = requerido
                // Mínimo 7 y solo letras (el nombre del representante nunca lleva números).
                val n = nombreCompleto.trim()
                if (n.isBlank()) {
                    e[CampoRegistro.NOMBRE] = requerido
                } else if (n.length < 7 || !NOMBRE_COMPLETO_VALIDO.matches(n)) {
                    e[CampoRegistro.NOMBRE] = "Mínimo 7 caracteres y solo letras."
                }
                if (tipoDocumento.isBlank()) e[CampoRegistro.TIPO_DOCUMENTO] = requerido
                val doc = documento.trim()
                if (doc.isBlank()) {
                    e[CampoRegistro.DOCUMENTO] = requerido
                } else if (doc.length < 8 || !doc.all { it.isDigit() }) {
                    // Mínimo 8 dígitos y solo números (el documento nunca es texto).
                    e[CampoRegistro.DOCUMENTO] = "Mínimo 8 dígitos numéricos (no letras)."
                }
            }
            PasoRegistro.UBICACION -> {
                if (pais.isBlank()) e[CampoRegistro.PAIS] = requerido
                if (departamento.isBlank()) e[CampoRegistro.DEPARTAMENTO] = requerido
                if (ciudad.isBlank()) e[CampoRegistro.CIUDAD] = requerido
                // Mínimo 9 caracteres.
                val d = direccion.trim()
                if (d.isBlank()) e[CampoRegistro.DIRECCION] = requerido
                else if (d.length < 9) e[CampoRegistro.DIRECCION] = "Mínimo 9 caracteres."
            }
            PasoRegistro.CUENTA -> {
                when {
                    usuario.isBlank() -> e[CampoRegistro.USUARIO] = requerido
                    !USUARIO_VALIDO.matches(usuario) -> e[CampoRegistro.USUARIO] =
                        "Use letras, números, puntos o guiones (3 a 60 caracteres)."
                    // A name still being checked, or one that could not be checked, does not block
                    // this step.
                    estadoUsuario is EstadoUsuario.Tomado -> e[CampoRegistro.USUARIO] =
                        "Ese usuario ya está en uso. Elija otro."
                }
                // Celular: obligatorio, exactamente 10 dígitos.
                val tel = telefono.trim()
                when {
                    tel.isBlank() -> e[CampoRegistro.TELEFONO] = requerido
                    !(tel.length == 10 && tel.all { it.isDigit() }) ->
                        e[CampoRegistro.TELEFONO] = "El número de celular debe tener 10 dígitos (solo números)."
                }
                // Correo: obligatorio, mínimo 5 caracteres y con @.
                val mail = correo.trim()
                when {
                    mail.isBlank() -> e[CampoRegistro.CORREO] = requerido
                    mail.length < 5 || '@' !in mail || !CORREO_VALIDO.matches(mail) ->
                        e[CampoRegistro.CORREO] = "Escriba un correo válido con @ (mínimo 5 caracteres)."
                }
                // Contraseña: obligatoria y que cumpla las reglas.
                when {
                    contrasena.isBlank() -> e[CampoRegistro.CONTRASENA] = requerido
                    // This uses the rules computed on the last alCambiarContrasena, not a new
                    // check.
                    !reglasContrasena.valida -> e[CampoRegistro.CONTRASENA] = "La contraseña no cumple las reglas."
                }
                when {
                    confirmacion.isBlank() -> e[CampoRegistro.CONFIRMACION] = requerido
                    // Exact comparison with no trimming, so a trailing space makes the two differ.
                    confirmacion != contrasena -> e[CampoRegistro.CONFIRMACION] = "Las contraseñas no coinciden."
                }
            }
        }

        // The whole map is replaced, so errors shown for another step disappear when this step is
        // validated.
        errores = e
        return e.isEmpty()
    }

    companion object {
        /** Países con su indicativo de celular. */
        val PAISES: List<Pais> = listOf(
            Pais("CO", "+57", "Colombia"),
            Pais("MX", "+52", "México"),
            Pais("PE", "+51", "Perú"),
            Pais("CL", "+56", "Chile"),
            Pais("AR", "+54", "Argentina"),
            Pais("EC", "+593", "Ecuador"),
            Pais("PA", "+507", "Panamá"),
            Pais("CR", "+506", "Costa Rica"),
            Pais("DO", "+1", "República Dominicana"),
            Pais("GT", "+502", "Guatemala"),
            Pais("HN", "+504", "Honduras"),
            Pais("SV", "+503", "El Salvador"),
            Pais("VE", "+58", "Venezuela"),
            Pais("BO", "+591", "Bolivia"),
            Pais("PY", "+595", "Paraguay"),
            Pais("UY", "+598", "Uruguay"),
            Pais("NI", "+505", "Nicaragua"),
            Pais("PR", "+1", "Puerto Rico"),
            Pais("ES", "+34", "España"),
            Pais("US", "+1", "Estados Unidos")
        )

        /** Tipos de documento. El id es el que se guarda y viaja al servidor. */
        val TIPOS_DOCUMENTO: List<Pair<String, String>> = listOf(
            "id" to "Cédula de ciudadanía",
            "passport" to "Pasaporte",
            "tax" to "NIT / RUT",
            "other" to "Otro"
        )

        /** Planes con los que se crea el negocio. */
        val PLANES: List<Pair<String, String>> = listOf(
            "basico" to "Básico",
            "profesional" to "Profesional",
            "empresarial" to "Empresarial"
        )

        /**
         * Allows 3 to 60 letters, digits, dots, underscores or hyphens.
         */
        private val USUARIO_VALIDO = Regex("^[A-Za-z0-9._-]{3,60}$")
        private val CORREO_VALIDO = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
        // El nombre del representante: solo letras (con tildes, ñ, ü) y espacios.
        private val NOMBRE_COMPLETO_VALIDO =
            Regex("^[a-zA-ZáéíóúÁÉÍÓÚñÑüÜ\\s]{7,}$")
        private const val SIMBOLOS = ".#$=!"
        private val TIPOS_SOLO_DIGITOS = setOf("id", "tax")
    }
}
