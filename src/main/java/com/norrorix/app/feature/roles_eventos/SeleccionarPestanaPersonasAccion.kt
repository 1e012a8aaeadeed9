package com.norrorix.app.feature.roles_eventos

import kotlin.jvm.internal.Lambda

internal class SeleccionarPestanaPersonasAccion(
    private val viewModel: RolesEventosViewModel,
) : Lambda<Unit>(0),
    () -> Unit {
    /**
     * Always selects tab index 1; SeleccionarPestanaRolesAccion is the same but passes index 0.
     */
    override fun invoke() { viewModel.pestana = 1 }
}
