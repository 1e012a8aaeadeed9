package com.norrorix.app.ui.arranque

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.norrorix.app.R
import com.norrorix.app.ui.theme.FiushAzulOscuro
import com.norrorix.app.ui.theme.FiushBlanco
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushNaranja

private val GRIS_TENUE = Color(0xFF94A3B8)
private val GRIS_APAGADO = Color(0xFF64748B)
private val VERDE_OK = Color(0xFF34D399)
// Hueco vertical que se deja antes de la marca en la columna central.
private val ALTO_BAJO_LA_MARCA = 78.dp

/**
 * Pantalla de arranque con bitácora de progreso al estilo "terminal".
 *
 * El elemento vivo es la marca: un cuadrado con degradado naranja y una "F" en
 * blanco, rodeado de un halo que respira y un arco que gira mientras carga. La
 * bitácora va anclada en la zona baja, sin tarjeta contenedora.
 *
 * Secuencia: aparición suave de la marca → entrada de líneas: los pasos ya
 * cumplidos en gris tenue, el actual en blanco con un marcador de carga en
 * naranja Fiush, los fallidos en rojo → en fallo, aviso y botón de reintento.
 */
@Composable
fun PantallaArranque(
    lineas: List<LineaArranque>,
    fallo: Boolean,
    onReintentar: () -> Unit,
) {
    // Aparición suave en cuanto se pinta la pantalla.
    val aparicion = remember { Animatable(0f) }
    // The key Unit makes the fade run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { aparicion.animateTo(1f, tween(420)) }

    // Compensa la diferencia entre las barras del sistema de arriba y de abajo:
    // se desplaza la columna central la mitad de esa diferencia para que la marca
    // quede centrada respecto a la pantalla completa.
    val view = LocalView.current
    val density = LocalDensity.current
    val insets = ViewCompat.getRootWindowInsets(view)?.getInsets(WindowInsetsCompat.Type.systemBars())
    // Insets are in pixels, so half the gap between the top and bottom bars is taken before
    // converting to dp. For example, top 96 px and bottom 48 px give 24 px. Integer division drops
    // an odd pixel. With no root insets yet, the shift is 0.
    val desplazamiento = with(density) { ((insets?.let { it.top - it.bottom } ?: 0) / 2).toDp() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FiushAzulOscuro),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = -desplazamiento)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The whole column is centred, so this gap pushes the mark and the name down by half
            // its height, 39 dp.
            Spacer(Modifier.height(ALTO_BAJO_LA_MARCA))

            // aparicion.value is read here, so this column recomposes on each frame of the 420 ms
            // fade.
            MarcaAnimada(fallo = fallo, aparicion = aparicion.value)

            Spacer(Modifier.height(18.dp))

            Text(
                // Nombre pegado en dos colores: "Fiush" en blanco y "POS" en naranja.
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = FiushBlanco)) { append("Fiush") }
                    withStyle(SpanStyle(color = FiushNaranja)) { append("POS") }
                },
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                modifier = Modifier.alpha(aparicion.value),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.arranque_lema),
                color = GRIS_APAGADO,
                style = MaterialTheme.typography.labelSmall,
                letterSpacing = 4.sp,
                modifier = Modifier.alpha(aparicion.value),
            )
        }

        // Bitácora de progreso anclada abajo: se va rellenando línea a línea.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Altura fija para la bitácora, crezca o no la lista.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(136.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Clave por índice para cada línea.
                lineas.forEachIndexed { indice, linea ->
                    key(indice) { FilaBitacora(linea) }
                }
            }

            // The log block is bottom-anchored with a fixed height. The notice and button are
            // added below it and push the log upward.
            if (fallo) {
                Spacer(Modifier.height(24.dp))
                Text(
                    text = stringResource(R.string.arranque_sin_conexion_detalle),
                    color = GRIS_APAGADO,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onReintentar,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FiushNaranja,
                        contentColor = FiushBlanco,
                    ),
                    content = ComposableSingletonsPantallaArranqueKt.textoReintentar,
                )
            }
        }
    }
}

/** Marca animada: halo que respira, anillo con arco giratorio y el cuadrado con la "F". */
@Composable
private fun MarcaAnimada(fallo: Boolean, aparicion: Float) {
    // Both animations keep running on failure. The halo still breathes, and giro still advances
    // even though its arc is not drawn.
    val transicion = rememberInfiniteTransition(label = "marca")

    // Respiración del halo (0 → 1 → 0) y giro del arco exterior en curso.
    val respiro by transicion.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "respiro",
    )
    // With linear easing and Restart, the jump from 360 back to 0 is the same angle, so the turn
    // looks continuous.
    val giro by transicion.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "giro",
    )

    // The accent turns red on failure for both the halo and the ring.
    val acento = if (fallo) FiushDanger else FiushNaranja

    Canvas(modifier = Modifier.size(150.dp)) {
        val centro = Offset(size.width / 2f, size.height / 2f)

        // Resplandor radial que respira.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    acento.copy(alpha = (0.14f + 0.12f * respiro) * aparicion),
                    Color.Transparent,
                ),
                center = centro,
                radius = size.minDimension / 2f,
            ),
            radius = size.minDimension / 2f,
            center = centro,
        )

        // The ring (56 dp plus half of 3 dp) stays inside the 75 dp radius of the 150 dp canvas,
        // under the halo.
        val radioAnillo = 56.dp.toPx()
        val grosor = 3.dp.toPx()

        // Anillo de fondo.
        drawCircle(
            color = acento.copy(alpha = 0.16f * aparicion),
            radius = radioAnillo,
            center = centro,
            style = Stroke(width = grosor),
        )
        // Arco que gira mientras carga; en fallo no se dibuja.
        if (!fallo) {
            // The bounding box is the ring's own square, so the 90° arc lies exactly on the
            // background ring.
            drawArc(
                color = acento.copy(alpha = aparicion), startAngle = giro, sweepAngle = 90f, useCenter = false,
                topLeft = Offset(centro.x - radioAnillo, centro.y - radioAnillo),
                size = Size(radioAnillo * 2f, radioAnillo * 2f),
                style = Stroke(width = grosor, cap = StrokeCap.Round),
            )
        }

        // Cuadrado con degradado naranja y esquinas redondeadas; late levemente
        // con el respiro.
        val basePx = 70.dp.toPx()
        // The pulse is scaled by aparicion, so there is no pulse before the fade-in ends. At full
        // strength 70 dp grows to 72.8 dp, 4% more.
        val lado = basePx * (1f + 0.04f * respiro * aparicion)
        // The corner radius tracks the side: 70 dp gives 19.6 dp, so the shape stays the same
        // while it pulses.
        val esquina = lado * 0.28f
        drawRoundRect(
            brush = Brush.verticalGradient(colors = listOf(FiushNaranja, Color(0xFFEA580C))),
            topLeft = Offset(centro.x - lado / 2f, centro.y - lado / 2f),
            size = Size(lado, lado),
            cornerRadius = CornerRadius(esquina),
        )
        val altoEfe = lado * 0.5f
        // The width keeps the 40:58 ratio of the box in efe, so the letter never stretches. For
        // example, a 70 dp side gives 35 dp height and about 24.1 dp width.
        val anchoEfe = altoEfe * (40f / 58f)
        // This top-left corner centres the letter's box on the square, because efe draws from
        // (0,0).
        val x0 = centro.x - anchoEfe / 2f
        val y0 = centro.y - altoEfe / 2f
        // La "F" en blanco, centrada en el cuadrado.
        translate(left = x0, top = y0) { drawPath(efe(anchoEfe, altoEfe), FiushBlanco) }
    }
}

/**
 * Letra "F" definida en una caja de 40×58 unidades, escalada a ancho×alto con
 * origen en la esquina superior izquierda (0,0).
 */
private fun efe(ancho: Float, alto: Float): Path {
    // The scale maps the 40×58 box onto the size asked for. A width of 40 gives sx = 1.
    val sx = ancho / 40f
    val sy = alto / 58f
    return Path().apply {
        // The F is one clockwise outline: top bar from y 0 to 14, crossbar from 24 to 38, stem
        // from x 0 to 14. close() returns to the origin.
        moveTo(0f * sx, 0f * sy)
        lineTo(40f * sx, 0f * sy)   // barra superior, todo el ancho
        lineTo(40f * sx, 14f * sy)
        lineTo(14f * sx, 14f * sy)  // palo vertical
        lineTo(14f * sx, 24f * sy)
        lineTo(36f * sx, 24f * sy)  // travesaño
        lineTo(36f * sx, 38f * sy)
        lineTo(14f * sx, 38f * sy)
        lineTo(14f * sx, 58f * sy)
        lineTo(0f * sx, 58f * sy)   // pie del palo
        close()
    }
}

/** Una línea de la bitácora: marcador de estado + etiqueta, con entrada animada. */
@Composable
private fun FilaBitacora(arranque: LineaArranque) {
    // La línea entra con fundido y deslizamiento vertical desde media altura.
    androidx.compose.animation.AnimatedVisibility(
        visibleState = remember { androidx.compose.animation.core.MutableTransitionState(false).apply { targetState = true } },
        enter = androidx.compose.animation.fadeIn(tween(260)) +
            androidx.compose.animation.slideInVertically(tween(260)) { it / 2 },
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MarcadorPaso(arranque.estado)
            Spacer(Modifier.width(12.dp))
            Text(
                // Con argumentos se formatea la cadena.
                text = if (arranque.argumentos.isEmpty()) {
                    stringResource(arranque.etiqueta)
                } else {
                    stringResource(arranque.etiqueta, *arranque.argumentos.toTypedArray())
                },
                color = when (arranque.estado) {
                    EstadoPaso.EN_CURSO -> FiushBlanco
                    EstadoPaso.LISTO -> GRIS_TENUE
                    EstadoPaso.FALLO -> FiushDanger
                },
                // Monospace: estilo "consola" de la bitácora.
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
            )
        }
    }
}

/** Marcador del paso: ✓ verde, ✕ rojo, o anillo naranja girando si está en curso. */
@Composable
private fun MarcadorPaso(estado: EstadoPaso) {
    // The infinite transition exists only in this branch. When the step leaves EN_CURSO it leaves
    // composition and stops.
    if (estado == EstadoPaso.EN_CURSO) {
        val transicion = rememberInfiniteTransition(label = "marcador")
        val giro by transicion.animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
            label = "giroMarcador",
        )
        Canvas(modifier = Modifier.size(13.dp)) {
            val grosor = 1.8f.dp.toPx()
            // A stroke is centred on its outline, so the ring is inset by half the width to stay
            // inside the canvas. With 13 dp and 1.8 dp this gives a 11.2 dp diameter, an outer
            // edge of 6.5 dp, and no clipping.
            val diametro = Size(size.width - grosor, size.height - grosor)
            drawCircle(FiushNaranja.copy(alpha = 0.22f), radius = diametro.minDimension / 2f, style = Stroke(grosor))
            // The top-left is half a stroke in, so the arc matches the circle drawn at the canvas
            // centre.
            drawArc(
                color = FiushNaranja, startAngle = giro, sweepAngle = 110f, useCenter = false,
                topLeft = Offset(grosor / 2f, grosor / 2f), size = diametro,
                style = Stroke(width = grosor, cap = StrokeCap.Round),
            )
        }
    } else {
        Canvas(modifier = Modifier.size(13.dp)) {
            val grosor = 1.8f.dp.toPx()
            // Any state other than EN_CURSO and LISTO gets the cross.
            if (estado == EstadoPaso.LISTO) {
                // ✓
                val camino = Path().apply {
                    // The points are fractions of the canvas, so the tick scales with its size.
                    moveTo(size.width * 0.16f, size.height * 0.52f)
                    lineTo(size.width * 0.40f, size.height * 0.78f)
                    lineTo(size.width * 0.86f, size.height * 0.22f)
                }
                drawPath(camino, VERDE_OK, style = Stroke(width = grosor, cap = StrokeCap.Round))
            } else {
                // ✕
                val rojo = FiushDanger
                // Both diagonals run from 22% to 78%, leaving a margin for the round caps.
                drawLine(rojo, Offset(size.width * 0.22f, size.height * 0.22f), Offset(size.width * 0.78f, size.height * 0.78f), strokeWidth = grosor, cap = StrokeCap.Round)
                drawLine(rojo, Offset(size.width * 0.78f, size.height * 0.22f), Offset(size.width * 0.22f, size.height * 0.78f), strokeWidth = grosor, cap = StrokeCap.Round)
            }
        }
    }
}
