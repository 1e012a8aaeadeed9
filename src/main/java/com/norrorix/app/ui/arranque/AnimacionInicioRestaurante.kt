package com.norrorix.app.ui.arranque

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R
import com.norrorix.app.ui.theme.FiushAzulOscuro
import com.norrorix.app.ui.theme.FiushBlanco
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushNaranja

/**
 * Pantalla de carga de arranque del restaurante: visible mientras
 * "Iniciar restaurante" sincroniza.
 *
 * Misma identidad que la pantalla de marca (insignia, tipografía blanca+naranja)
 * con barra de progreso, punto de estado y un aro orbitando la insignia.
 *
 * Implementación: Canvas + transiciones infinitas; sin librerías de animación.
 * Visibilidad controlada por [visible]: la entrada es un fadeIn de 300 ms y la salida
 * un fadeOut de 500 ms.
 *
 * @param visible true = overlay visible.
 * @param progreso fracción en [0.0, 1.0].
 * @param pasoActualTexto paso de carga en curso ("Cargando menú").
 * @param nombreNegocio nombre completo del negocio; si no está en blanco, bloque central
 *   muestra "Iniciando [nombreNegocio]" en lugar del título por defecto.
 * @param onAnimacionTerminada acuse cuando la animación de progreso termina con el progreso
 *   completo y el overlay ya no es visible.
 */
/**
 * Pantalla de carga de arranque de restaurante (solo visible mientras "Iniciar restaurante"
 * sincroniza). NO espejo de pantalla de marca: identidad pero con flujo de
 * sincronización.
 *
 * Diseño: logo + título centrales, registro de carga animado (cada línea aparece animada
 * con check verde al completarse, o X roja en fallo) anclado abajo; la línea en curso
 * muestra un spinner.
 *
 * @param lineas registro de log rendereable; vacía = sin registro.
 * @param nombreNegocio nombre completo del negocio; si no en blanco, bloque muestra
 *   "Iniciando [Nombre]" en lugar del texto por defecto.
 */
@Composable
fun PantallaCargaConLogs(
    lineas: List<LineaLogCarga>,
    nombreNegocio: String? = null
) {
    /**
     * The outer column spreads the top spacer, brand block and log with SpaceBetween. This keeps
     * the log at the bottom whatever its length.
     */
    Box(
        modifier = Modifier.fillMaxSize().background(FiushAzulOscuro),
        contentAlignment = Alignment.Center
    ) {
        // Columna externa con SpaceBetween: espaciador arriba, bloque de marca y registro abajo.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Espaciador superior.
            Spacer(modifier = Modifier.height(16.dp))
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // This is the same badge used by the overlay, so both loading screens share the
                // same animation timing.
                InsigniaAnimadaRestaurante()
                Spacer(modifier = Modifier.height(20.dp))
                val marca = buildAnnotatedString {
                    withStyle(SpanStyle(color = FiushBlanco)) { append("Fiush") }
                    withStyle(SpanStyle(color = FiushNaranja)) { append("POS") }
                }
                Text(text = marca, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                Spacer(modifier = Modifier.height(6.dp))
                // A null or blank name falls back to the fixed default text; any other name is
                // shown as given.
                val texto = if (!nombreNegocio.isNullOrBlank()) "Iniciando $nombreNegocio"
                else "Sincronizando restaurante en caché…"
                Text(
                    text = texto,
                    color = FiushBlanco,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }

            // Registro anclado abajo: cada línea aparece con animación (AnimatedVisibility).
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp), // un poco desde abajo
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Rows are drawn in list order, one per entry. An empty list leaves the bottom
                // column empty, with only its padding.
                lineas.forEach { carga -> FilaLogAnimada(carga) }
            }
        }
    }
}

/** Fila del registro con aparición animada: slide-up sutil + fadeIn. */
@Composable
private fun FilaLogAnimada(carga: LineaLogCarga) {
    // The row's visibility is fixed at true; only the enter spec is given. The slide starts half
    // the row's height below.
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(animationSpec = tween(220)) +
            slideInVertically(animationSpec = tween(220)) { it / 2 }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            MarcadorLog(carga.estado)
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = carga.texto,
                color = when (carga.estado) {
                    EstadoPaso.EN_CURSO -> FiushBlanco
                    EstadoPaso.LISTO -> GRIS_TENUE
                    EstadoPaso.FALLO -> FiushDanger
                },
                fontSize = 12.5.sp,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
            )
        }
    }
}

/** Marcador de la línea: spinner (en curso), check verde (listo) o X roja (fallo). */
@Composable
private fun MarcadorLog(paso: EstadoPaso) {
    // All three markers share this stroke width, so the spinner, check and X look equally heavy.
    val grosor = 1.8.dp
    when (paso) {
        EstadoPaso.EN_CURSO -> {
            // Spinner: arco que gira (mismo vocabulario visual que la insignia; aquí pequeño).
            val transicion = rememberInfiniteTransition(label = "marcador_log")
            val giro by transicion.animateFloat(
                initialValue = 0f, targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(900, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "giroLog"
            )
            Canvas(modifier = Modifier.size(13.dp)) {
                val gr = grosor.toPx()
                // The drawing box is shrunk by one stroke width and offset by half a stroke, so
                // the stroke stays inside the 13 dp canvas. At density 2, gr = 3.6 px and the
                // canvas is 26 px. The track radius is then 11.2 px, and its outer edge lands at
                // 11.2 + 1.8 = 13 px, exactly half the canvas.
                val rect = Size(size.width - gr, size.height - gr)
                // pista tenue + arco que gira.
                drawCircle(
                    color = FiushNaranja.copy(alpha = 0.22f),
                    radius = rect.minDimension / 2f,
                    style = Stroke(width = gr)
                )
                // The 110° arc starts at giro, so it turns once every 900 ms over the faint full
                // circle.
                drawArc(
                    color = FiushNaranja,
                    startAngle = giro,
                    sweepAngle = 110f,
                    useCenter = false,
                    topLeft = Offset(gr / 2f, gr / 2f),
                    size = rect,
                    style = Stroke(width = gr, cap = StrokeCap.Round)
                )
            }
        }
        EstadoPaso.LISTO -> {
            Canvas(modifier = Modifier.size(13.dp)) {
                val gr = grosor.toPx()
                // ✓ trazado en vector.
                val path = Path().apply {
                    // The check's points are fractions of the canvas, so the mark scales with the
                    // canvas size.
                    moveTo(size.width * 0.16f, size.height * 0.52f)
                    lineTo(size.width * 0.40f, size.height * 0.78f)
                    lineTo(size.width * 0.86f, size.height * 0.22f)
                }
                drawPath(path = path, color = VERDE_EXITO, style = Stroke(width = gr, cap = StrokeCap.Round))
            }
        }
        EstadoPaso.FALLO -> {
            Canvas(modifier = Modifier.size(13.dp)) {
                val gr = grosor.toPx()
                // The two strokes are the diagonals between 22% and 78% of each side, forming an X
                // inset from the edges.
                drawLine(FiushDanger, Offset(size.width * 0.22f, size.height * 0.22f), Offset(size.width * 0.78f, size.height * 0.78f), gr, cap = StrokeCap.Round)
                drawLine(FiushDanger, Offset(size.width * 0.78f, size.height * 0.22f), Offset(size.width * 0.22f, size.height * 0.78f), gr, cap = StrokeCap.Round)
            }
        }
    }
}

@Composable
fun AnimacionInicioRestaurante(
    visible: Boolean,
    progreso: Float,
    pasoActualTexto: String,
    nombreNegocio: String? = null,
    onAnimacionTerminada: () -> Unit = {}
) {
    // During the 500 ms fade-out the content stays composed. This lets the effect below see
    // visible as false.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(300)),
        exit = fadeOut(animationSpec = tween(500))
    ) {
        // Progreso siguiendo [progreso] vía animateFloatAsState y tween
        val progresoObjetivo = progreso.coerceIn(0f, 1f)
        // The target is clamped before animating, so 1.3 animates to 1.0 and -0.2 to 0.0. Each new
        // target moves the bar over 400 ms instead of jumping. The listener below reads the raw
        // progreso, not this clamped value, so any value of 1.0 or more counts as complete.
        var progresoCompleto by remember { mutableStateOf(false) }
        val progresoVisual by animateFloatAsState(
            targetValue = progresoObjetivo,
            animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing),
            label = "progreso_inicio",
            finishedListener = {
                // Registra si el progreso quedó completo al terminar la animación
                progresoCompleto = progreso >= 1f
            }
        )
        // Acuse cuando el progreso está completo y el overlay ya no es visible
        LaunchedEffect(progresoCompleto, visible) {
            if (progresoCompleto && !visible) {
                onAnimacionTerminada()
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(FiushAzulOscuro),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Insignia o spinner: círculo degradado con respiro y aro que orbita
                InsigniaAnimadaRestaurante()
                Spacer(modifier = Modifier.height(24.dp))

                // Marca mismo tipografía que pantalla de marca para identidad
                val marca = buildAnnotatedString {
                    withStyle(SpanStyle(color = FiushBlanco)) { append("Fiush") }
                    withStyle(SpanStyle(color = FiushNaranja)) { append("POS") }
                }
                Text(
                    text = marca,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )

                Spacer(modifier = Modifier.height(8.dp))
                // Same rule as the log screen: a null or blank name uses the string resource
                // title.
                val titulo = if (!nombreNegocio.isNullOrBlank()) "Iniciando $nombreNegocio"
                else stringResource(R.string.inicio_restaurante_titulo)
                Text(
                    text = titulo,
                    color = FiushBlanco,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.inicio_restaurante_subtitulo),
                    color = GRIS_TENUE,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(36.dp))

                // Barra progreso dinámica (M3 LinearProgressIndicator con color de marca)
                LinearProgressIndicator(
                    progress = { progresoVisual },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    color = FiushNaranja,
                    trackColor = Color(0xFF1E293B)
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Estado paso: punto naranja / verde si completo + texto centrado en una línea
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The dot's colour follows the raw progreso, not progresoVisual. It turns
                    // green as soon as progreso reaches 1, while the bar may still be animating.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(
                                color = if (progreso >= 1f) VERDE_EXITO else FiushNaranja,
                                shape = CircleShape
                            )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Step text is limited to one line, so a long step name does not push the
                    // layout down.
                    Text(
                        text = pasoActualTexto,
                        color = GRIS_TENUE,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
private fun InsigniaAnimadaRestaurante() {
    // One infinite transition drives both values. respiro goes 0 → 1 → 0 with 1.6 s per direction.
    // giro restarts from 0 after each 2 s turn.
    val transicion = rememberInfiniteTransition(label = "insignia_restaurante")

    // Respiro de insignia
    val respiro by transicion.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "respiro"
    )

    // Aro que gira
    val giro by transicion.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "giro"
    )

    // Worked sizes for this 130 dp canvas: radio is 65 dp, the ring radius is 51 dp and the dark
    // disc radius is 37 dp. The inner pulse radius then swings between 0.68 and 0.74 of 37 dp,
    // about 25.2 to 27.4 dp. The glow's inner alpha swings between 0.20 and 0.35 with respiro.
    Canvas(modifier = Modifier.size(130.dp)) {
        val centro = Offset(size.width / 2, size.height / 2)
        val radio = size.minDimension / 2

        // Resplandor pulsante
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    FiushNaranja.copy(alpha = 0.2f + respiro * 0.15f),
                    Color.Transparent
                ),
                center = centro,
                radius = radio
            ),
            radius = radio,
            center = centro
        )

        // Aro naranja que orbita con gradiente de barrido
        val radioAro = radio - 14.dp.toPx()
        val aro = radioAro
        // The ring's topLeft and size are derived from its radius, so it stays centred even if the
        // canvas is not square. The 280° sweep leaves an 80° gap that rotates with giro.
        drawArc(
            brush = Brush.sweepGradient(
                listOf(
                    FiushNaranja.copy(alpha = 0.1f),
                    FiushNaranja,
                    Color(0xFFFBBF24),
                    FiushNaranja.copy(alpha = 0.1f)
                )
            ),
            startAngle = giro,
            sweepAngle = 280f,
            useCenter = false,
            topLeft = Offset(centro.x - aro, centro.y - aro),
            size = Size(aro * 2, aro * 2),
            style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round)
        )

        // Disco interior oscuro
        val radioCirculo = aro - 14.dp.toPx()
        // The dark disc is drawn after the ring and stays 14 dp inside it, so it covers the glow's
        // centre but not the ring.
        drawCircle(
            color = Color(0xFF1E293B),
            radius = radioCirculo,
            center = centro
        )

        // Pulso interior naranja
        drawCircle(
            color = FiushNaranja.copy(alpha = 0.85f),
            radius = radioCirculo * (0.68f + respiro * 0.06f),
            center = centro
        )
    }
}

private val GRIS_TENUE = Color(0xFF94A3B8)
private val GRIS_APAGADO = Color(0xFF64748B)
private val VERDE_EXITO = Color(0xFF34D399)
