package com.norrorix.app.feature.lobby

import com.norrorix.app.core.network.MesaResumen

/**
 * Selector de clave: id de la mesa.
 */
private object MesaIdSelector : (MesaResumen) -> Any? {
    /**
     * The key is the id alone, so entries with equal ids share one key.
     */
    override fun invoke(it: MesaResumen) = it.id
}
