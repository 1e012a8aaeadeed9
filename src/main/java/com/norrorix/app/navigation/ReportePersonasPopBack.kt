/*
 * Back callback that pops the top entry and discards the Boolean result of popBackStack.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class ReportePersonasPopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
