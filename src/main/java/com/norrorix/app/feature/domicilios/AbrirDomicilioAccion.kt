package com.norrorix.app.feature.domicilios

import com.norrorix.app.core.network.DomicilioResumen

// Click sobre la fila → abre el domicilio.
internal class AbrirDomicilioAccion(
    private val onAbrirDomicilio: (Int) -> Unit,
    private val domicilio: DomicilioResumen
) : () -> Unit {
    /**
     * The id is read when the row is clicked, from the domicilio given at construction.
     */
    override fun invoke() {
        onAbrirDomicilio(domicilio.id)
    }
}
