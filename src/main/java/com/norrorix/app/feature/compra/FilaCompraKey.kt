package com.norrorix.app.feature.compra

/** key= de la LazyColumn: por rowId. */
@Suppress("UNUSED_PARAMETER")
internal object FilaCompraKey : (Int, FilaCompra) -> Any {
    /**
     * The index is ignored; rowId must be unique among rows because LazyColumn rejects duplicate
     * keys.
     */
    override fun invoke(index: Int, f: FilaCompra): Any = f.rowId
}
