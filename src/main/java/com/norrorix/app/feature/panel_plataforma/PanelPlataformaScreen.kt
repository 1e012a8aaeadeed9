/*
 * Shows the platform's businesses as a list of summaries and lets the user open one, log out or go
 * back. The view model's state picks one of four bodies: a spinner, an error with a retry button,
 * an empty notice, or the list. Tapping a row asks the view model to enter that business through
 * entrarATenant. Navigation happens only after the view model sets tenantParaOperar, which the
 * effect at the top watches and passes to onEntrarATenant.
 */
package com.norrorix.app.feature.panel_plataforma

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.norrorix.app.R
import com.norrorix.app.core.network.TenantResumen

/**
 * Panel de plataforma: lista los negocios como resúmenes y permite entrar a operar uno.
 */
@Composable
fun PanelPlataformaScreen(
    onEntrarATenant: (Int) -> Unit,
    onCerrarSesion: () -> Unit,
    onVolver: (() -> Unit)? = null,
    viewModel: PanelPlataformaViewModel = viewModel(),
) {
    // Cuando el VM confirma la entrada a un negocio, navegamos a él.
    LaunchedEffect(viewModel.tenantParaOperar) {
        // The effect restarts each time tenantParaOperar changes and does nothing while it is
        // null. Setting the same id again leaves the key unchanged, so navigation does not fire a
        // second time.
        viewModel.tenantParaOperar?.let(onEntrarATenant)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.panel_plataforma_titulo)) },
            navigationIcon = {
                if (onVolver != null) {
                    // The back button appears only when the caller passes onVolver, so a screen
                    // reached without a back route shows no navigation icon.
                    IconButton(onClick = onVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            },
            actions = {
                IconButton(onClick = onCerrarSesion) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = stringResource(R.string.panel_plataforma_cerrar_sesion))
                }
            },
        )

        // The branches are checked in order, so loading wins over an error. For example, if
        // cargando is true and mensajeError is set, the spinner still shows, and the list appears
        // only when neither holds and tenants has items.
        when {
            viewModel.cargando -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // Retry reloads through cargarTenants, which is the same method that fills tenants.
            viewModel.mensajeError != null -> EstadoError(viewModel.mensajeError!!, onReintentar = viewModel::cargarTenants)
            viewModel.tenants.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
                Text(stringResource(R.string.panel_plataforma_sin_negocios), color = Color.Gray)
            }
            else -> LazyColumn(contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)) {
                // Keying rows by id ties each row to its tenant when the list changes, so ids must
                // be unique within the list.
                items(viewModel.tenants, key = { it.id }) { tenant ->
                    FilaTenant(tenant, onClick = { viewModel.entrarATenant(tenant.id) })
                    // A divider follows every row, including the last one.
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun FilaTenant(tenant: TenantResumen, onClick: () -> Unit) {
    // Surface takes the click so the whole row, including its padding, is one touch target.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text(tenant.negocioNombre, style = MaterialTheme.typography.titleMedium)
                Text(
                    tenant.contactoNombre,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // The inactive label shows only for tenants whose activo is false. SpaceBetween pushes
            // it to the far right of the row, opposite the names.
            if (!tenant.activo) {
                Text(
                    stringResource(R.string.panel_plataforma_inactivo),
                    style = MaterialTheme.typography.labelLarge,
                    color = Color(0xFFDC2626),
                )
            }
        }
    }
}

@Composable
private fun EstadoError(mensaje: String, onReintentar: () -> Unit) {
    // The error message and the retry button share the same centered, padded box as the empty
    // state.
    Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(mensaje, color = Color(0xFFDC2626))
            Button(onClick = onReintentar, modifier = Modifier.padding(top = 12.dp)) {
                Text(stringResource(R.string.panel_plataforma_reintentar))
            }
        }
    }
}
