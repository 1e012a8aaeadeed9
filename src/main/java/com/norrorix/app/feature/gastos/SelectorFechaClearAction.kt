/*
 * Callback that calls onElegir(null), passing no LocalDate to the caller.
 */
package com.norrorix.app.feature.gastos

import java.time.LocalDate

class SelectorFechaClearAction(
    private val onElegir: (LocalDate?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onElegir(null)
    }
}
