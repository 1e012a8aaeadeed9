/*
 * Zero-argument callback that passes the shared controller and the fixed key "domicilios" to
 * navegarATab.
 */
package com.norrorix.app.navigation

import androidx.navigation.NavHostController

internal class DomiciliosTabAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navegarATab(navController, "domicilios")
    }
}
