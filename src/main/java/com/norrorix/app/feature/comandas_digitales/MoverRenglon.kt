/*
 * No-argument click callback that passes one captured line's id to an Int callback.
 */
package com.norrorix.app.feature.comandas_digitales

import com.norrorix.app.core.network.RenglonComanda

class MoverRenglon(private val onMover: (Int) -> Unit, private val renglon: RenglonComanda) : () -> Unit {
    override fun invoke() {
        onMover(renglon.id)
    }
}
