/*
 * Shows a profile icon button that calls the given onClick when tapped, using the AccountCircle
 * icon with the literal content description "Perfil".
 */
package com.norrorix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun BotonPerfil(onClick: () -> Unit) {
    IconButton(onClick = onClick) { BotonPerfilIcono() }
}

@Composable
private fun BotonPerfilIcono() {
    Icon(Icons.Filled.AccountCircle, contentDescription = "Perfil")
}
