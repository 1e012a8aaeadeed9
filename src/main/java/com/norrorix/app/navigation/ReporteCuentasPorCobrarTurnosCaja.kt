/*
 * Opens the hard-coded "turnos_caja" route. If that route string is not registered in the graph,
 * navigate throws.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class ReporteCuentasPorCobrarTurnosCaja(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("turnos_caja")
    }
}
