package com.norrorix.app.feature.roles_eventos

import kotlin.jvm.internal.Lambda

internal class SeleccionarPestanaRolesAccion(
    private val viewModel: RolesEventosViewModel,
) : Lambda<Unit>(0),
    () -> Unit {
    /**
     * Always selects tab index 0; SeleccionarPestanaPersonasAccion is the same but passes index 1.
     */
    override fun invoke() { viewModel.pestana = 0 }
}
