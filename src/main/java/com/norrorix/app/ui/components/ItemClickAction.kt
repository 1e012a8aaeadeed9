package com.norrorix.app.ui.components

private class ItemClickAction(
    private val onSeleccionarItem: (opcionId: String?, etiqueta: String) -> Unit,
    private val item: ItemOpciones,
) : () -> Unit {
    override fun invoke() {
        // Passes tag as the option id, with etiqueta only as the label.
        onSeleccionarItem(item.tag, item.etiqueta)
    }
}
