/*
 * Function object that navigates to whatever route FiushRutas.detalleDomicilio builds from the
 * given domicilio id.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class DomicilioDetalleAction(private val navController: NavHostController) : (Int) -> Unit {
    override fun invoke(domicilioId: Int) {
        navController.navigate(FiushRutas.detalleDomicilio(domicilioId))
    }
}
