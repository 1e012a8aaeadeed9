/*
 * Renders the under-construction screen for a navigation entry, reading its title from the entry's
 * arguments and wiring the back action to pop the back stack.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.ui.pantallas.PantallaEnConstruccion
import java.net.URLDecoder

internal class ConstruccionEntrada(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entrada: NavBackStackEntry) {
        // The title arrives URL-encoded; a missing argument stays null and shows as an empty
        // title.
        val titulo = entrada.arguments?.getString("titulo")?.let { java.net.URLDecoder.decode(it, "UTF-8") }
        PantallaEnConstruccion(titulo = titulo.orEmpty(), alVolver = VolverAtras(navController))
    }
}
