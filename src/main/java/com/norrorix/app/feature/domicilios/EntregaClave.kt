package com.norrorix.app.feature.domicilios

import com.norrorix.app.core.network.Entrega

// Clave estable de cada entrega en la lista.
internal object EntregaClave : (Entrega) -> String {
    /**
     * Example: id 7 gives "entrega-7". Entrega ids must not repeat in one list.
     */
    override fun invoke(entrega: Entrega): String = "entrega-${entrega.id}"
}
