/*
 * Renders the profile screen as a fixed top bar over a body chosen from the view model's state: a
 * spinner while loading, a retry panel when the server did not answer, or the profile cards once
 * login data is ready. The profile body reads the LoginResultado fields and falls back to a dash
 * or default text on null or blank values. Renewal goes through the view model: while its orden is
 * non-null, a payment dialog shows the amount, a QR drawn on a Canvas from row runs, and a browser
 * link. Small helpers build the role label, the license badge, the date and the amount text.
 */
package com.norrorix.app.feature.perfil

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.BuildConfig
import com.norrorix.app.R
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.PagosLicenciaApi
import com.norrorix.app.core.network.QrDibujo
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushItemPendiente
import com.norrorix.app.ui.theme.FiushMesaLibre
import com.norrorix.app.ui.theme.FiushNaranja
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/** Locale fija para capitalizar textos sin depender del sistema. */
private val LOCALE_ES: Locale = Locale("es")

/**
 * Perfil del usuario: datos de la cuenta, negocio y licencia.
 */
@Composable
fun PerfilScreen(
    onVolver: () -> Unit,
    onCerrarSesion: () -> Unit,
    onIrAPlataforma: () -> Unit,
    viewModel: PerfilViewModel = viewModel(),
) {
    // Only the body under the top bar and divider changes with the state; the bar and its back
    // button are always composed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        TopAppBar(
            title = { Text("Mi Perfil", fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))

        // Reading viewModel.estado once into a local lets the is-check smart-cast it, which is
        // what makes estado.datos reachable in the Listo branch.
        when (val estado = viewModel.estado) {
            PerfilViewModel.Estado.Cargando -> CuerpoCargando()
            // Retry calls cargar on the same view model. Logout is also offered here, so a user
            // whose data never loads can still leave the screen.
            PerfilViewModel.Estado.SinConexion -> CuerpoSinConexion(
                onReintentar = { viewModel.cargar() },
                onCerrarSesion = onCerrarSesion,
            )
            is PerfilViewModel.Estado.Listo -> CuerpoPerfil(
                datos = estado.datos,
                model = viewModel,
                onCerrarSesion = onCerrarSesion,
                onIrAPlataforma = onIrAPlataforma,
            )
        }
    }

    // Diálogo con el QR de pago de la orden creada.
    viewModel.orden?.let { DialogoRenovacion(orden = it, onCerrar = viewModel::cerrarOrden) }
}

@Composable
private fun CuerpoCargando() {
    // Fills the whole body area so the spinner sits in the middle of the screen below the top bar.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun CuerpoSinConexion(onReintentar: () -> Unit, onCerrarSesion: () -> Unit) {
    // Both texts are fixed. Nothing about the actual failure reaches this panel, so every
    // connection error looks the same to the user.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "No se pudieron cargar los datos de la cuenta",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "El servidor no respondió. Revise su conexión e intente de nuevo.",
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = onReintentar,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FiushNaranja, contentColor = Color.White),
        ) { Text("Reintentar") }
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = onCerrarSesion) { Text("Cerrar sesión", color = MaterialTheme.colorScheme.onBackground) }
    }
}

/**
 * Builds the scrolling profile from the login data. negocio is computed once, before the layout,
 * and reused for the subtitle and the Negocio row, so both show the same name or fallback.
 */
@Composable
private fun CuerpoPerfil(
    datos: AuthApi.LoginResultado,
    model: PerfilViewModel,
    onCerrarSesion: () -> Unit,
    onIrAPlataforma: () -> Unit,
) {
    // Nombre comercial primero; si falta, el del tenant.
    val negocio = datos.negocioNombre?.takeIf(String::isNotBlank)
        ?: datos.tenantNombre?.takeIf(String::isNotBlank)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Avatar circular.
        Surface(
            modifier = Modifier
                .size(90.dp)
                .border(2.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f), CircleShape),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.Person,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        // The display name is the contact name, then the username, then the literal "Usuario".
        // Blank strings count as missing, so contactoNombre "  " with username "ana" shows "ana".
        val nombre = datos.contactoNombre?.takeIf(String::isNotBlank)
            ?: datos.username?.takeIf(String::isNotBlank)
            ?: "Usuario"
        Text(
            nombre,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // With no business or tenant name, a superadmin sees "Sin negocio seleccionado" and
        // everyone else a dash.
        Text(
            negocio ?: if (datos.esSuperadmin) "Sin negocio seleccionado" else "—",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // The role chip is always shown. The area chip appears only for a non-blank areaTrabajo
        // and uses a different color.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Etiqueta(texto = etiquetaDeRol(datos))
            // Área asignada del usuario (si no tiene ninguna, no se muestra).
            datos.areaTrabajo?.takeIf(String::isNotBlank)?.let { Etiqueta(texto = it, color = FiushMesaLibre) }
        }

        // Solo el superadmin puede ir a la plataforma.
        if (datos.esSuperadmin) {
            Spacer(Modifier.height(20.dp))
            OutlinedButton(
                onClick = onIrAPlataforma,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
            ) {
                Text("Ir a la plataforma (crear negocios)", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.perfil_ir_a_plataforma_ayuda),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Whether the renewal card appears depends only on the view model's puedeRenovar, not on
        // the license days shown further down.
        if (model.puedeRenovar) {
            Spacer(Modifier.height(20.dp))
            TarjetaRenovacion(model)
        }

        Spacer(Modifier.height(24.dp))
        // Each Dato turns a null or blank value into a dash, so missing username or email fields
        // need no checks here.
        Tarjeta(titulo = "Cuenta") {
            Dato("Usuario", datos.username)
            Separador()
            Dato("Correo", datos.email)
            Separador()
            Dato("Rol", etiquetaDeRol(datos))
        }

        Spacer(Modifier.height(16.dp))
        Tarjeta(titulo = "Negocio y licencia") {
            Dato("Negocio", negocio)

            Separador()
            // The plan is capitalized with the fixed Spanish locale, so "basico" becomes "Basico".
            // A null plan stays null and shows as a dash.
            Dato("Plan", datos.plan?.replaceFirstChar { it.titlecase(LOCALE_ES) })
            Separador()
            FilaLicencia(dias = datos.licenciaDias)
            Separador()
            // formatearFecha gives null for a missing date, which shows as a dash, or the raw text
            // when the date cannot be parsed.
            Dato("Vence", formatearFecha(datos.licenciaFin))
        }

        Spacer(Modifier.height(16.dp))
        Tarjeta(titulo = "Aplicación") {
            Dato("Versión", BuildConfig.VERSION_NAME)
        }

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onCerrarSesion,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FiushDanger, contentColor = Color.White),
        ) {
            Text("Cerrar sesión", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Botón para renovar la licencia, con el error de la última orden si lo hubo.
 */
@Composable
private fun TarjetaRenovacion(model: PerfilViewModel) {
    // The last order error is shown above the button. While pidiendoOrden is true the button is
    // disabled and shows a spinner instead of its label, so repeated taps do not call renovar
    // again during a pending request.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        model.errorOrden?.let {
            Text(it, color = FiushDanger, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        Button(
            onClick = { model.renovar() },
            enabled = !model.pidiendoOrden,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FiushNaranja, contentColor = Color.White),
        ) {
            if (model.pidiendoOrden) {
                CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            } else {
                Text("Renovar licencia", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }
    }
}

/**
 * Diálogo con el monto, el QR de pago y el link de la orden de renovación.
 */
@Composable
private fun DialogoRenovacion(orden: PagosLicenciaApi.Orden, onCerrar: () -> Unit) {
    // The context is read during composition because the button's onClick runs outside
    // composition, where CompositionLocals cannot be read.
    val contexto = LocalContext.current
    // Tapping outside the dialog and pressing Cerrar both call onCerrar. The dialog stays composed
    // as long as PerfilScreen sees a non-null orden, so closing it depends on onCerrar changing
    // that.
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            Button(
                onClick = onCerrar,
                colors = ButtonDefaults.buttonColors(containerColor = FiushNaranja),
            ) { Text("Cerrar") }
        },
        title = { Text("Pagar renovación", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Plan ${orden.planNombre} · ${orden.diasComprados} días",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The amount comes from formatearMonto, so any cents in montoCentavos are dropped
                // from the shown figure.
                Text(
                    formatearMonto(orden.montoCentavos, orden.moneda),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = FiushNaranja,
                )
                // The QR is optional. Without it the dialog still shows the amount, the payment
                // link button and the reference.
                if (orden.qr != null) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White, // QR siempre oscuro-sobre-blanco para que lo lea un celular con cualquier tema
                        shadowElevation = 2.dp,
                    ) {
                        // The code itself is 220 dp square, inside 12 dp of white padding. That
                        // white border gives the dark modules a light margin around them.
                        CodigoQr(
                            dibujo = orden.qr,
                            modifier = Modifier
                                .padding(12.dp)
                                .size(220.dp),
                        )
                    }
                    Text(
                        "Escanee el código con la cámara del celular para pagar con Nequi, " +
                            "Bancolombia, Daviplata o PSE.",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Respaldo por si no se puede escanear: se abre en el navegador.
                OutlinedButton(
                    onClick = { abrirEnNavegador(contexto, orden.urlCheckout) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("Abrir link de pago") }
                Text(
                    "Referencia: ${orden.referencia}",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        },
    )
}

/** Abre el link en el navegador del celular. */
private fun abrirEnNavegador(contexto: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    // Uri.parse does not validate the URL; a malformed link simply finds no handler.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        // If no installed app can handle the link, the exception is caught and the tap has no
        // visible effect.
        contexto.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Sin una app que abra el link no hay a dónde ir.
    }
}

/** Cartelito redondeado (rol / área). */
@Composable
private fun Etiqueta(texto: String, color: Color = MaterialTheme.colorScheme.primary) {
    // The background is the chip's own color at 15% alpha and the text uses the full color, so
    // each color passed in tints both.
    Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.15f)) {
        Text(
            texto,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Bloque con título + renglones, en su propia tarjeta. */
@Composable
private fun Tarjeta(titulo: String, contenido: @Composable () -> Unit) {
    // Only the title is fixed. The rows come from the contenido lambda and are spaced 12 dp apart,
    // separators included.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.20f),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(titulo, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            contenido()
        }
    }
}

/** Renglón etiqueta/valor; el valor a la derecha, o una raya si falta. */
@Composable
private fun Dato(etiqueta: String, valor: String?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(etiqueta, color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
        // The value is right-aligned at the opposite end of the row from the label; a null or
        // blank value shows a dash.
        Text(
            valor?.takeIf(String::isNotBlank) ?: "—",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun Separador() {
    HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
}

/**
 * Renglón de "Licencia" con color según cuánto falta: vencida (≤0), por vencer (≤7 días) o
 * vigente. Si no hay dato, muestra una raya.
 */
@Composable
private fun FilaLicencia(dias: Int?) {
    // Thresholds, traced: 0 or -3 gives "Vencida" in the danger color; 1 gives "1 día restante"
    // and 7 gives "7 días restantes", both in the pending color; 8 and above use the free-table
    // color.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Licencia", color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
        if (dias == null) {
            Text("—", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // Both vals are assigned exactly once in each branch of the when, which Kotlin's
            // definite-assignment rules require before the Surface uses them.
            val color: Color
            val texto: String
            when {
                dias <= 0 -> {
                    color = FiushDanger
                    texto = "Vencida"
                }
                dias <= 7 -> {
                    color = FiushItemPendiente
                    texto = if (dias == 1) "1 día restante" else "$dias días restantes"
                }
                else -> {
                    color = FiushMesaLibre
                    texto = "$dias días restantes"
                }
            }
            Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.18f)) {
                Text(
                    texto,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    color = color,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Dibuja un [QrDibujo] como una grilla de "píxeles". */
@Composable
private fun CodigoQr(
    dibujo: QrDibujo,
    modifier: Modifier = Modifier,
    colorOscuro: Color = Color.Black,
    colorFondo: Color = Color.White,
) {
    Canvas(modifier = modifier) {
        // The cell size splits the shorter canvas side into lado cells. For example, a 660 px
        // square and lado 33 give 20 px cells. On a non-square canvas the grid stays square and
        // anchored at the top left.
        val celda = size.minDimension / dibujo.lado
        // Fondo (alto contraste para que la cámara del celular lea el código).
        drawRect(color = colorFondo, size = Size(size.minDimension, size.minDimension))
        // Each corrida is a horizontal run of dark cells, ancho wide, starting at columna in row
        // fila. With 20 px cells, fila 2, columna 5 and ancho 3 draw a 60 by 20 px rect at (100,
        // 40). Light cells are never drawn, so the background shows through.
        for (corrida in dibujo.corridas) {
            drawRect(
                color = colorOscuro,
                topLeft = Offset(corrida.columna * celda, corrida.fila * celda),
                size = Size(corrida.ancho * celda, celda),
            )
        }
    }
}

/** Rol para mostrar: el superadmin no tiene rol de tenant; el resto se capitaliza. */
private fun etiquetaDeRol(datos: AuthApi.LoginResultado): String {
    // A superadmin always gets "Plataforma", whatever the rol field holds.
    if (datos.esSuperadmin) return "Plataforma"
    // Trimming and lowercasing first make " ADMIN " match "admin" and map to "Administrador". A
    // role of only spaces trims to empty and shows a dash. "mesero" becomes "Mesero".
    val rol = datos.rol?.trim()?.lowercase()
    return when {
        rol.isNullOrEmpty() -> "—"
        rol == "admin" -> "Administrador"
        else -> rol.replaceFirstChar { it.titlecase(LOCALE_ES) }
    }
}

/** "2026-07-16" (o un ISO con hora) → "16/07/2026". Si no se puede leer, lo devuelve tal cual. */
private fun formatearFecha(iso: String?): String? {
    // Null or blank input returns null, which Dato renders as a dash.
    val crudo = iso?.trim()?.takeIf(String::isNotBlank) ?: return null
    return try {
        // take(10) keeps only the yyyy-MM-dd prefix, so an ISO value with a time part parses the
        // same as a bare date before being reformatted as dd/MM/yyyy.
        LocalDate.parse(crudo.take(10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    } catch (_: DateTimeParseException) {
        // When parsing fails, the trimmed original text is shown unchanged rather than dropped.
        crudo
    }
}

/** Centavos → "$120.000 COP". Entero puro, sin redondeo. */
private fun formatearMonto(centavos: Long, moneda: String): String {
    // Integer division truncates the cents, so 12000099 becomes 120000 pesos.
    val pesos = centavos / 100
    // Dots are grouped from the right by reversing the digits: "120000" becomes "000021", chunks
    // "000" and "021", joined as "000.021", and reversed back to "120.000".
    val miles = pesos.toString().reversed().chunked(3).joinToString(".").reversed()
    // The first $ is a literal and the second starts the template, giving "$120.000 COP".
    return "$$miles $moneda"
}
