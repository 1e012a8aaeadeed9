package com.norrorix.app.feature.roles_eventos

import kotlin.jvm.internal.Lambda

internal class ContenidoPestana0(
    private val viewModel: RolesEventosViewModel,
) : Lambda<Unit>(0),
    () -> Unit {
    /**
     * Always selects tab index 0; ContenidoPestana1 is the same but passes index 1.
     */
    override fun invoke() { viewModel.pestana = 0 }
}
