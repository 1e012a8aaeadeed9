/*
 * Function object that takes a persona id and navigates to the route FiushRutas.actualizarPersona
 * builds from it.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class ReportePersonasActualizar(private val navController: NavHostController) : (Int) -> Unit {
    override fun invoke(id: Int) {
        navController.navigate(FiushRutas.actualizarPersona(id))
    }
}
