/*
 * Binds an order's id as the first argument of a two-Int move callback and leaves the second
 * argument to the caller.
 */
package com.norrorix.app.feature.comandas_digitales

import com.norrorix.app.core.network.ComandaDigital

class MoverComandaEn(
    private val onMover: (Int, Int) -> Unit,
    private val comanda: ComandaDigital
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onMover(comanda.id, index)
    }
}
