/*
 * Takes a nullable venta id and forwards it to FiushRutas.reporteVenta, null included, then
 * navigates to the route that call returns.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class ReporteVentaAction(private val navController: NavHostController) : (Int?) -> Unit {
    override fun invoke(ventaId: Int?) {
        navController.navigate(FiushRutas.reporteVenta(ventaId))
    }
}
