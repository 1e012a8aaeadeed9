/*
 * Content for the new-floor dialog's create button: a small spinner while cargando is true,
 * otherwise the label "Crear".
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.NuevoPisoDialogCrearBoton(cargando: Boolean) {
    if (cargando) {
        // A 16dp size and 2dp stroke keep the spinner small within the row, and it uses the
        // onPrimary colour.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Crear")
    }
}
