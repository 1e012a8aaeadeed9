package com.norrorix.app.feature.registrar_persona

/** Estado del diálogo de registro. */
data class DialogoRegistro(
    val titulo: Int,
    val texto: Int,
    val args: List<Any>,
    val confirmar: Int,
    val cancelar: Int,
    val accion: AccionDialogo,
)
