package com.norrorix.app.feature.roles_eventos

// Acción vacía por defecto de SeccionGrupo.
internal object SeccionGrupoVacio : () -> Unit {
    /**
     * Does nothing; one shared instance serves wherever an empty callback is needed.
     */
    override fun invoke() {
    }
}
