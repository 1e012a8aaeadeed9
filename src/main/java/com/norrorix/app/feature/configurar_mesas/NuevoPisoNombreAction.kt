/*
 * Text-change callback that stores input in nombre. Input over 60 characters is ignored, so nombre
 * keeps its previous value.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class NuevoPisoNombreAction(
    private val nombre: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        if (it.length <= 60) nombre.value = it
    }
}
