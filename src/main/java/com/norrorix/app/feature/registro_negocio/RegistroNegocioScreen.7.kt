package com.norrorix.app.feature.registro_negocio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norrorix.app.R
import com.norrorix.app.ui.arranque.AnimacionInicioRestaurante
import kotlinx.coroutines.delay

@Composable
private fun BotonesDelPaso(model: RegistroNegocioViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // No back button on the first step, so the main button alone takes the full width.
        if (model.paso != PasoRegistro.NEGOCIO) {
            OutlinedButton(
                onClick = model::atras,
                modifier = Modifier.weight(1f),
                enabled = !model.cargando,
            ) { Text("Atrás") }
            Spacer(Modifier.width(8.dp))
        }
        // On the CUENTA step this creates the account instead of advancing.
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

@Composable
private fun EsperaCreacion(nombreNegocio: String) {
    val mensajes = listOf(
        R.string.registro_espera_1,
        R.string.registro_espera_2,
        R.string.registro_espera_3,
        R.string.registro_espera_4,
    )

    var indice by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so recomposition doesn't restart the timer; the first message shows for 2.5 s
    // before the first step.
    LaunchedEffect(Unit) {
        delay(2500L)
        while (true) {
            // Stops at the last message, which stays shown while the loop keeps waiting until the
            // effect is cancelled when this leaves composition.
            if (indice < mensajes.lastIndex) indice++
            delay(2500L)
        }
    }

    // El progreso visual avanza con cada mensaje mostrado
    val progreso = (indice + 1f) / mensajes.size

    // With four messages, etapa goes 0.25, 0.5, 0.75, 1.0; a blank business name is passed as
    // null.
    AnimacionInicioRestaurante(
        activa           = true,
        etapa            = progreso,
        mensajeEtapa     = stringResource(mensajes[indice]),
        nombreRestaurante = nombreNegocio.ifBlank { null },
    )
}
