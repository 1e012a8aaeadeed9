package com.norrorix.app.feature.domicilios

// Traduce el índice de la lista a la clave del item en esa posición.
class ClaveItems(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items. The key sees only the item, never its index.
     */
    override fun invoke(indice: Int): Any? = key(items[indice])
}
