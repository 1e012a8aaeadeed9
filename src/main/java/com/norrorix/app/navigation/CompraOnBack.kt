/*
 * Callback object that pops the current destination off the back stack.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class CompraOnBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
