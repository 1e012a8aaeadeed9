package com.norrorix.app.ui.components

//  Sección de opciones: título + ítems.
internal data class SeccionOpciones(
    val titulo: String,
    val items: List<com.norrorix.app.ui.components.ItemOpciones>
)
