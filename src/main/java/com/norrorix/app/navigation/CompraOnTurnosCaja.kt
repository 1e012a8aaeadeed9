/*
 * Callback object that navigates to the "turnos_caja" route each time it is invoked.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class CompraOnTurnosCaja(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("turnos_caja")
    }
}
