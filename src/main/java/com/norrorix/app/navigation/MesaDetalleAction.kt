/*
 * Function object that takes a mesa id and navigates to the route FiushRutas.detalleMesa returns
 * for that id.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class MesaDetalleAction(private val navController: NavHostController) : (Int) -> Unit {
    override fun invoke(mesaId: Int) {
        navController.navigate(FiushRutas.detalleMesa(mesaId))
    }
}
