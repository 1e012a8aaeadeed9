package com.norrorix.app.feature.registro_negocio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

// Step indicator: draws the numbered steps with their labels, then the
// progress bar and its caption.
@Composable
private fun IndicadorDePasos(registro: PasoRegistro) {
    // Must equal the number of labels below and of PasoRegistro entries; a fourth entry would push
    // the bar past full and the percentage past 100.
    val total = 3
    // Numbering follows the enum's declaration order, so reordering PasoRegistro reorders the
    // steps shown here.
    val numero = registro.ordinal + 1
    // Integer division truncates: step 1 shows 33, step 2 shows 66, step 3 shows 100.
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
            // Finished steps keep the filled circle along with the current one.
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
                // Only the current step's label is bold; finished steps return to normal weight.
                Text(
                    text = stringResource(etiquetaRes),
                    fontSize = 12.sp,
                    fontWeight = if (paso == numero) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    // Float division moves the bar in thirds (1/3 ≈ 0.33); integer division would leave it empty
    // until the last step.
    LinearProgressIndicator(
        progress = { numero / total.toFloat() },
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = stringResource(R.string.registro_paso_progreso, numero, porcentaje),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 11.sp
    )
}
