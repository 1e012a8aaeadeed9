/*
 * Draws a three-step business registration form whose state lives entirely in
 * RegistroNegocioViewModel: the screen reads the model's properties and passes its methods back as
 * callbacks. The current step decides which field group is shown, and each field looks up its
 * error text in model.errores by its CampoRegistro key. The buttons at the bottom move between
 * steps and, on the last step, call crearCuenta. A captcha widget appears while the model asks for
 * one, and a waiting overlay covers the form while the model is loading. When the model exposes a
 * created username, the success callback receives it.
 */
package com.norrorix.app.feature.registro_negocio

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.municipios.Municipios
import com.norrorix.app.ui.arranque.AnimacionInicioRestaurante
import com.norrorix.app.ui.components.CampoContrasena
import kotlinx.coroutines.delay

/**
 * Colour for positive feedback: the "username available" caption and each password rule that is
 * met.
 */
private val VERDE_OK = Color(0xFF16A34A)
/**
 * Colour for every error text on this screen: messages under fields, the general message and the
 * "username taken" caption.
 */
private val ROJO_ERROR = Color(0xFFDC2626)

/**
 * Navigation is left to the caller through the two callbacks. By default the model comes from
 * viewModel(), which returns the instance scoped to the current ViewModelStoreOwner, so the form
 * survives recomposition and configuration changes.
 */
@Composable
fun RegistroNegocioScreen(
    onIrALogin: () -> Unit,
    onRegistroExitoso: (usuario: String) -> Unit,
    model: RegistroNegocioViewModel = viewModel()
) {
    // Registro terminado -> avisar con el usuario creado.
    val usuarioCreado = model.usuarioCreado
    // The effect is keyed on usuarioCreado, so it runs again only when that value changes, not on
    // every recomposition. While the value is null nothing happens; a non-null username reaches
    // onRegistroExitoso once for each change.
    LaunchedEffect(usuarioCreado) {
        usuarioCreado?.let(onRegistroExitoso)
    }

    // One scroll state is shared by the form column and the step-change effect below, which resets
    // it.
    val scroll = rememberScrollState()

    // Al cambiar de paso se sube el scroll al inicio del formulario.
    LaunchedEffect(model.paso) { scroll.scrollTo(0) }

    // The Box lets the waiting overlay stack on top of the column. imePadding shrinks the area by
    // the keyboard height, so the lower fields can still be scrolled into view while typing.
    Box(Modifier.fillMaxSize().imePadding()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = 24.dp)
        ) {
            Text(
                stringResource(R.string.registro_negocio_titulo),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                stringResource(R.string.registro_negocio_subtitulo),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.secondary
            )

            Spacer(Modifier.height(16.dp))
            IndicadorDePasos(model.paso)
            Spacer(Modifier.height(20.dp))

            // Only the current step is composed. The values of the other steps stay in the model,
            // so going back shows them already filled in.
            when (model.paso) {
                PasoRegistro.NEGOCIO  -> PasoNegocio(model)
                PasoRegistro.UBICACION -> PasoUbicacion(model)
                PasoRegistro.CUENTA   -> PasoCuenta(model)
                else -> {}
            }

            // Mensaje de error, si lo hay.
            model.mensajeError?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = ROJO_ERROR, style = MaterialTheme.typography.bodyMedium)
            }

            // The captcha widget exists only while the model asks for it, and its token or failure
            // goes straight back to the model. During that time the main button stays disabled
            // (see BotonesDelPaso).
            if (model.pidiendoCaptcha) {
                Spacer(Modifier.height(12.dp))
                CaptchaTurnstile(
                    onToken = model::alRecibirTokenCaptcha,
                    onError = model::alFallarCaptcha
                )
            }

            Spacer(Modifier.height(20.dp))
            BotonesDelPaso(model)

            Spacer(Modifier.height(16.dp))
            // A login link is always shown under the buttons, whatever the step.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(stringResource(R.string.registro_negocio_ya_tiene_cuenta))
                TextButton(onClick = onIrALogin) {
                    Text(stringResource(R.string.registro_negocio_iniciar_sesion))
                }
            }
            Spacer(Modifier.height(48.dp))
        }

        // Pantalla de espera mientras se crea el negocio.
        if (model.cargando) EsperaCreacion(model.negocio)
    }
}

/**
 * Turns the model's username-check state into at most one small caption. Vacio draws nothing;
 * Tomado adds a button when the state carries a suggestion.
 */
@Composable
private fun EstadoDelUsuario(model: RegistroNegocioViewModel) {
    when (val eu = model.estadoUsuario) {
        is EstadoUsuario.Vacio -> {}
        is EstadoUsuario.Comprobando -> Text(
            stringResource(R.string.registro_usuario_comprobando),
            color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp,
        )
        is EstadoUsuario.Disponible -> Text(
            stringResource(R.string.registro_usuario_disponible),
            color = VERDE_OK, fontSize = 11.sp,
        )
        is EstadoUsuario.Tomado -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.registro_usuario_tomado),
                color = ROJO_ERROR, fontSize = 11.sp,
            )
            // Tapping the suggestion hands that exact string to usarSugerencia; the screen does
            // not change the field itself.
            eu.sugerencia?.let { sugerencia ->
                TextButton(onClick = { model.usarSugerencia(sugerencia) }) {
                    Text(
                        stringResource(R.string.registro_usuario_usar_sugerencia, sugerencia),
                        fontSize = 11.sp,
                    )
                }
            }
        }
        is EstadoUsuario.NoSePudo -> Text(
            stringResource(R.string.registro_usuario_sin_respuesta),
            color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp,
        )
        else -> {}
    }
}

/**
 * Only shows the result of checks the model has already made; nothing here validates the password.
 * The six rules always appear in the same fixed order.
 */
@Composable
private fun ReglasDeContrasena(contrasena: ReglasContrasena) {
    // Each entry pairs a label resource with whether the model reports that rule as met.
    val reglas = listOf(
        R.string.registro_regla_largo to contrasena.largo,
        R.string.registro_regla_minuscula to contrasena.minuscula,
        R.string.registro_regla_mayuscula to contrasena.mayuscula,
        R.string.registro_regla_numero to contrasena.numero,
        R.string.registro_regla_simbolo to contrasena.simbolo,
        R.string.registro_regla_sin_espacios to contrasena.sinEspacios,
    )
    Column(modifier = Modifier.padding(top = 6.dp)) {
        reglas.forEach { (etiqueta, correcta) ->
            val icono = if (correcta) "✓ " else "• "
            Text(
                text = icono + stringResource(etiqueta),
                color = if (correcta) VERDE_OK
                else MaterialTheme.colorScheme.secondary,
                fontSize = 11.sp,
            )
        }
    }
}

// Step indicator: draws the numbered steps with their labels, then the
// progress bar and its caption.
@Composable
private fun IndicadorDePasos(registro: PasoRegistro) {
    // numero comes from the enum ordinal, so the indicator relies on PasoRegistro declaring its
    // steps in the same order as the three labels. Example: ordinal 1 gives numero 2 and
    // porcentaje (2 * 100) / 3 = 66, by integer division.
    val total = 3
    val numero = registro.ordinal + 1
    val porcentaje = (numero * 100) / total

    val etiquetas = listOf(
        R.string.registro_paso_1_etiqueta,
        R.string.registro_paso_2_etiqueta,
        R.string.registro_paso_3_etiqueta
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        etiquetas.forEachIndexed { index, etiquetaRes ->
            val paso = index + 1
            // Both completed steps and the current one are filled; only the current label is bold.
            // With numero 2, circles 1 and 2 use the primary colour and only label 2 is bold.
            val activo = paso <= numero
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .background(
                            if (activo) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant,
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = paso.toString(),
                        color = if (activo) MaterialTheme.colorScheme.onPrimary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    text = stringResource(etiquetaRes),
                    fontSize = 12.sp,
                    fontWeight = if (paso == numero) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    // The bar uses exact fractions 1/3, 2/3 and 1.0, while the caption below shows the truncated
    // integers 33, 66 and 100.
    LinearProgressIndicator(
        progress = { numero / total.toFloat() },
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(4.dp))
    // The step number and the percentage are formatted into one string resource, in that argument
    // order.
    Text(
        text = stringResource(R.string.registro_paso_progreso, numero, porcentaje),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 11.sp
    )
}

/**
 * Header shared by all three steps: a bold title, a secondary-coloured subtitle and a divider in
 * the primary colour at 40% alpha.
 */
@Composable
private fun TituloPaso(@androidx.annotation.StringRes titulo: Int, @androidx.annotation.StringRes subtitulo: Int) {
    Text(text = stringResource(titulo), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Text(
        text = stringResource(subtitulo),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 12.sp,
    )
    HorizontalDivider(
        modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
    )
}

// --- Paso 1: negocio ---------------------------------------------------------

@Composable
private fun PasoNegocio(model: RegistroNegocioViewModel) {
    // Every field in this step reads its value from the model, writes through an alCambiar handler
    // and shows the error stored under its own CampoRegistro key; a missing key means no error is
    // drawn.
    TituloPaso(R.string.registro_paso_1_titulo, R.string.registro_paso_1_subtitulo)

    // PLANES holds code-to-text pairs; model.plan holds the code, and the text is only for
    // display.
    Selector(
        R.string.registro_negocio_campo_plan,
        RegistroNegocioViewModel.PLANES,
        model.plan,
        model::alCambiarPlan,
        model.errores[CampoRegistro.PLAN],
    )

    Campo(
        R.string.registro_negocio_campo_negocio,
        model.negocio,
        model::alCambiarNegocio,
        model.errores[CampoRegistro.NEGOCIO],
    )
    Campo(
        R.string.registro_negocio_campo_nombre_completo,
        model.nombreCompleto,
        model::alCambiarNombreCompleto,
        model.errores[CampoRegistro.NOMBRE],
    )

    Selector(
        R.string.registro_negocio_campo_tipo_documento,
        RegistroNegocioViewModel.TIPOS_DOCUMENTO,
        model.tipoDocumento,
        model::alCambiarTipoDocumento,
        model.errores[CampoRegistro.TIPO_DOCUMENTO],
    )

    // The Number keyboard only changes which keyboard opens; it does not stop other characters
    // from being pasted or typed.
    Campo(
        R.string.registro_negocio_campo_documento,
        model.documento,
        model::alCambiarDocumento,
        model.errores[CampoRegistro.DOCUMENTO],
        tipoTeclado = KeyboardType.Number,
    )
}

// --- Paso 2: ubicación + dirección ------------------------------------------

@Composable
private fun PasoUbicacion(model: RegistroNegocioViewModel) {
    // The country selector uses the name as both code and label, so model.pais stores the country
    // name and esColombia is decided from the model's state.
    TituloPaso(R.string.registro_paso_2_titulo, R.string.registro_paso_2_subtitulo)

    // El país determina cómo se capturan departamento/ciudad: campos propios
    // para Colombia, texto libre si no.
    Selector(
        R.string.registro_negocio_campo_pais,
        RegistroNegocioViewModel.PAISES.map { it.nombre to it.nombre },
        model.pais,
        model::alCambiarPais,
        model.errores[CampoRegistro.PAIS],
    )

    // Both branches write through the same setters and read the same error keys, so validation is
    // the same whether suggestions are offered or not.
    if (model.esColombia) {
        CampoDepartamento(model)
        CampoCiudad(model)
    } else {
        Campo(
            R.string.registro_negocio_campo_departamento,
            model.departamento,
            model::alCambiarDepartamento,
            model.errores[CampoRegistro.DEPARTAMENTO],
        )
        Campo(
            R.string.registro_negocio_campo_ciudad,
            model.ciudad,
            model::alCambiarCiudad,
            model.errores[CampoRegistro.CIUDAD],
        )
    }

    // The address stays free text in every country.
    Campo(
        R.string.registro_negocio_campo_direccion,
        model.direccion,
        model::alCambiarDireccion,
        model.errores[CampoRegistro.DIRECCION],
    )
}

// Department and city fields, which offer suggestions from the municipality data and pass the
// user's choice back to the view model.

@Composable
private fun CampoDepartamento(model: RegistroNegocioViewModel) {
    // LocalContext is read here because the Municipios lookups take a Context.
    val context = LocalContext.current
    val texto = model.departamento.trim()
    // The lookup is remembered by trimmed text, so adding or removing surrounding spaces does not
    // run it again.
    val sugerencias = remember(texto) { Municipios.buscarDepartamentos(context, texto) }
    // When a department is picked, the code checks whether the city already typed exists in it,
    // ignoring case, and passes that flag to alElegirDepartamento; what happens to the city is
    // left to the model. A blank city gives false without any lookup.
    CampoConSugerencias(
        etiqueta = R.string.registro_negocio_campo_departamento,
        valor = model.departamento,
        onCambio = model::alCambiarDepartamento,
        error = model.errores[CampoRegistro.DEPARTAMENTO],
        sugerencias = sugerencias.map { it to null },
        onElegir = { elegido ->
            val ciudadActual = model.ciudad.trim()
            // Whether the current city exists in the chosen department
            val ciudadValida = ciudadActual.isNotBlank() &&
                Municipios.buscarCiudades(context, ciudadActual, elegido)
                    .any { it.nombre.equals(ciudadActual, ignoreCase = true) }
            model.alElegirDepartamento(elegido, ciudadValida)
        },
    )
}

@Composable
private fun CampoCiudad(model: RegistroNegocioViewModel) {
    // City suggestions depend on both the typed city and the typed department, so changing either
    // one runs the lookup again.
    val context = LocalContext.current
    val texto = model.ciudad.trim()
    val departamento = model.departamento.trim()
    val sugerencias = remember(texto, departamento) {
        // A blank department is passed as null instead of an empty string.
        Municipios.buscarCiudades(context, texto, departamento.ifBlank { null })
    }
    // Each suggestion shows its department on a second line only while no department is typed;
    // once one is typed, that line is omitted. When a city is chosen, the item with that exact
    // name is looked up in the current suggestions. If it is found, its own department is passed
    // to the model; otherwise the name as chosen and the typed department are used.
    CampoConSugerencias(
        etiqueta = R.string.registro_negocio_campo_ciudad,
        valor = model.ciudad,
        onCambio = model::alCambiarCiudad,
        error = model.errores[CampoRegistro.CIUDAD],
        sugerencias = sugerencias.map { it.nombre to it.departamento.takeIf { departamento.isBlank() } },
        onElegir = { elegida ->
            val municipio = sugerencias.firstOrNull { it.nombre == elegida }
            model.alElegirCiudad(
                nombre = municipio?.nombre ?: elegida,
                departamentoDeLaCiudad = municipio?.departamento ?: departamento,
            )
        },
    )
}

// Campo de texto con una lista de sugerencias que aparece debajo mientras tiene el foco.
@Composable
private fun CampoConSugerencias(
    etiqueta: Int,
    valor: String,
    onCambio: (String) -> Unit,
    error: String?,
    sugerencias: List<Pair<String, String?>>,
    onElegir: (String) -> Unit
) {
    // enfocado follows focus, while abierto turns true on typing or on gaining focus and false
    // after a choice. The list needs both flags plus at least one suggestion, so after a choice it
    // stays hidden until the user types again or focuses the field again.
    var enfocado by remember { mutableStateOf(false) }
    // Controla si el dropdown está abierto (se cierra al elegir)
    var abierto by remember { mutableStateOf(false) }
    val mensajeError = error

    // Each edit reports the new text first and then reopens the list, so new suggestions appear as
    // soon as the user types.
    OutlinedTextField(
        value         = valor,
        onValueChange = { onCambio(it); abierto = true },
        modifier      = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .onFocusChanged { estado -> enfocado = estado.isFocused; if (estado.isFocused) abierto = true },
        label         = { Text(stringResource(etiqueta), fontSize = 12.sp) },
        isError       = mensajeError != null,
        singleLine    = true,
    )
    // The error text sits between the field and the suggestion list.
    MensajeDeError(mensajeError)

    if (abierto && enfocado && sugerencias.isNotEmpty()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            shape  = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        ) {
            Column(
                modifier = Modifier
                    // heightIn evita que el popup crezca infinitamente con muchos items
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A divider separates consecutive items; none is drawn above the first.
                sugerencias.forEachIndexed { indice, (principal, secundario) ->
                    if (indice > 0) {
                        HorizontalDivider(
                            color     = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                        )
                    }
                    // Only the main text is passed to onElegir; callers that need more, such as a
                    // city's department, must match it against their own suggestion list.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onElegir(principal)
                                abierto = false  // cerrar tras elegir
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text      = principal,
                            fontSize  = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines  = 1,
                            overflow  = TextOverflow.Ellipsis,
                        )
                        // The second line appears only when the pair's second value is non-null.
                        if (secundario != null) {
                            Text(
                                text     = secundario,
                                fontSize = 11.sp,
                                color    = MaterialTheme.colorScheme.secondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Pantalla 3: cuenta del dueño. */
@Composable
private fun PasoCuenta(model: RegistroNegocioViewModel) {
    // The username check caption sits right under the username field, and the password rules sit
    // under the first password field, before the confirmation field.
    TituloPaso(R.string.registro_paso_3_titulo, R.string.registro_paso_3_subtitulo)
    Campo(R.string.registro_negocio_campo_usuario, model.usuario, model::alCambiarUsuario,
        model.errores[CampoRegistro.USUARIO], ayuda = R.string.registro_negocio_ayuda_usuario)
    EstadoDelUsuario(model)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The dial-code selector has a fixed width of 120dp, and the phone field takes the
        // remaining width through weight. Each option's code is the dial code, shown with the
        // country's iso2. When several countries share a code, distinctBy keeps the first one in
        // PAISES, so only that country's iso2 appears. The selector gets no error, so it never
        // turns red.
        Box(Modifier.width(120.dp)) {
            // Una opción por indicativo, aunque varios países lo compartan.
            Selector(R.string.registro_negocio_campo_indicativo,
                RegistroNegocioViewModel.PAISES.map { it.indicativo to "${it.iso2} ${it.indicativo}" }.distinctBy { it.first },
                model.indicativo, model::alCambiarIndicativo, null)
        }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            Campo(R.string.registro_negocio_campo_telefono, model.telefono, model::alCambiarTelefono,
                model.errores[CampoRegistro.TELEFONO], KeyboardType.Phone)
        }
    }
    Text(stringResource(R.string.registro_negocio_ayuda_telefono), color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
    Campo(R.string.registro_negocio_campo_correo, model.correo, model::alCambiarCorreo,
        model.errores[CampoRegistro.CORREO], KeyboardType.Email)
    Spacer(Modifier.height(8.dp))
    // Password errors are drawn by a separate MensajeDeError call, because the shared password
    // field is given no error here.
    CampoContrasena(model.contrasena, model::alCambiarContrasena,
        stringResource(R.string.registro_negocio_campo_contrasena), Modifier.fillMaxWidth())
    MensajeDeError(model.errores[CampoRegistro.CONTRASENA])
    ReglasDeContrasena(model.reglasContrasena)
    Spacer(Modifier.height(8.dp))
    CampoContrasena(model.confirmacion, model::alCambiarConfirmacion,
        stringResource(R.string.registro_negocio_campo_confirmacion), Modifier.fillMaxWidth())
    MensajeDeError(model.errores[CampoRegistro.CONFIRMACION])
}

/**
 * The back button is hidden on the first step. On the last step the main button calls crearCuenta;
 * on other steps it calls siguiente.
 */
@Composable
private fun BotonesDelPaso(model: RegistroNegocioViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (model.paso != PasoRegistro.NEGOCIO) {
            // Back is disabled while loading but stays usable while the captcha is pending.
            OutlinedButton(
                onClick = model::atras,
                modifier = Modifier.weight(1f),
                enabled = !model.cargando,
                content = ComposableSingletonsRegistroNegocioScreenKt.textoAtras,
            )
            // On the first step the main button is the only weighted child, so it fills the whole
            // row.
            Spacer(Modifier.width(8.dp))
        }
        // The main button is disabled while loading or while the captcha is pending, so it cannot
        // start another request during either one.
        Button(
            onClick = {
                if (model.paso == PasoRegistro.CUENTA) model.crearCuenta()
                else                                   model.siguiente()
            },
            modifier = Modifier.weight(1f),
            enabled  = !model.cargando && !model.pidiendoCaptcha,
        ) {
            Text(
                if (model.paso == PasoRegistro.CUENTA) stringResource(R.string.registro_negocio_boton_crear)
                else                                   stringResource(R.string.registro_boton_siguiente)
            )
        }
    }
}

/**
 * Cycles through four waiting messages, one every 2.5 seconds, and stays on the last. The messages
 * switch at 2.5, 5 and 7.5 seconds.
 */
@Composable
private fun EsperaCreacion(nombreNegocio: String) {
    val mensajes = listOf(
        R.string.registro_espera_1,
        R.string.registro_espera_2,
        R.string.registro_espera_3,
        R.string.registro_espera_4,
    )

    // The index is remembered only while the overlay is composed, so each new loading period
    // starts again from the first message.
    var indice by remember { mutableIntStateOf(0) }

    // A Unit key runs the effect once for each time the overlay enters composition. The endless
    // loop ends when the overlay leaves, because the effect's scope is cancelled.
    LaunchedEffect(Unit) {
        delay(2500L)
        while (true) {
            // After the last index the loop keeps waiting without changing anything.
            if (indice < mensajes.lastIndex) indice++
            delay(2500L)
        }
    }

    // El progreso visual avanza con cada mensaje mostrado
    val progreso = (indice + 1f) / mensajes.size

    // With four messages, progreso goes 0.25, 0.5, 0.75, 1.0; a blank business name is passed as
    // null.
    AnimacionInicioRestaurante(
        visible          = true,
        progreso         = progreso,
        pasoActualTexto  = stringResource(mensajes[indice]),
        nombreNegocio    = nombreNegocio.ifBlank { null },
    )
}

/**
 * Generic single-line text field. A non-null error both marks the field and shows the text under
 * it. The keyboard type only changes the on-screen keyboard.
 */
@Composable
private fun Campo(
    @StringRes etiqueta: Int,
    valor: String,
    onCambio: (String) -> Unit,
    error: String?,
    tipoTeclado: KeyboardType = KeyboardType.Text,
    @StringRes ayuda: Int? = null
) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        label = {
            Text(text = stringResource(etiqueta), fontSize = 12.sp)
        },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = tipoTeclado),
        singleLine = true
    )
    // Texto de ayuda por debajo del campo (siempre visible, no solo al enfocar).
    if (ayuda != null) {
        Text(
            text = stringResource(ayuda),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp
        )
    }
    // The error goes below the optional help text.
    MensajeDeError(error)
}

// ------------------------------------------------------------------------------------
// Selector desplegable.
// ------------------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Selector(
    @StringRes etiqueta: Int,
    opciones: List<Pair<String, String>>, // codigo -> texto mostrado
    seleccionado: String,
    onSeleccionar: (String) -> Unit,
    error: String?
) {
    // Whether the menu is open is local UI state; the model only learns the chosen code.
    var abierto by remember { mutableStateOf(false) }
    // The read-only field shows the label of the selected code. When no option matches, for
    // example an empty code, the field is blank.
    val nombre = opciones.firstOrNull { it.first == seleccionado }?.second ?: ""

    ExposedDropdownMenuBox(
        expanded = abierto,
        onExpandedChange = { abierto = it },
        modifier = Modifier.padding(top = 8.dp)
    ) {
        // menuAnchor links the field to the menu, for its position and so a tap on the field opens
        // it.
        OutlinedTextField(
            value = nombre,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            readOnly = true,
            label = {
                Text(text = stringResource(etiqueta), fontSize = 12.sp)
            },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto)
            },
            isError = error != null,
            singleLine = true
        )
        ExposedDropdownMenu(
            expanded = abierto,
            onDismissRequest = { abierto = false }
        ) {
            // Choosing an item sends its code, not its label, and closes the menu.
            opciones.forEach { (codigo, texto) ->
                DropdownMenuItem(
                    text = { Text(texto) },
                    onClick = {
                        onSeleccionar(codigo)
                        abierto = false
                    }
                )
            }
        }
    }
    // The error text is drawn below the whole dropdown box.
    MensajeDeError(error)
}

@Composable
private fun MensajeDeError(error: String?) {
    // A null error draws nothing, so callers can pass a map lookup directly.
    if (error == null) return
    Text(
        text = error,
        color = ROJO_ERROR,
        fontSize = 11.sp
    )
}
