/*
 * Shows a screen for an option that is not available yet: a top bar with the given title and a
 * back arrow that calls alVolver, and a notice read from string resources, centred in the rest of
 * the screen. It holds no state of its own, and leaving the screen is up to the caller through
 * alVolver.
 */
package com.norrorix.app.ui.pantallas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.norrorix.app.R

/** Pantalla de una opción que aún no está disponible: título y botón de volver. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaEnConstruccion(titulo: String, alVolver: () -> Unit) {
    // Scaffold hands the content the padding its top bar takes up, and applying relleno keeps the
    // centred notice from sitting under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(titulo) },
                navigationIcon = {
                    IconButton(onClick = alVolver) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and the
                        // description gives screen readers a label for the button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                    }
                },
            )
        },
    ) { relleno ->
        Box(Modifier.fillMaxSize().padding(relleno), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.en_construccion_mensaje), style = MaterialTheme.typography.bodyLarge)
        }
    }
}
