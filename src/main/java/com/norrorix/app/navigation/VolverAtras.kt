/*
 * Function object that pops the top back-stack entry when invoked.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class VolverAtras(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
