package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class CompraOnAction(private val navController: NavHostController) : () -> Unit {
    /**
     * Opens the inventory filtered to the articles at or below their minimum.
     */
    override fun invoke() {
        navController.navigate(FiushRutas.reporteInventario(bajoMinimo = true))
    }
}
