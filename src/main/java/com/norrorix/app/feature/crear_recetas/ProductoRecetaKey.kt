/*
 * Keys a recipe product by id: id 5 gives "p-5".
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.ProductoReceta

internal object ProductoRecetaKey : (ProductoReceta) -> Any {
    override fun invoke(p: ProductoReceta): Any = "p-${p.id}"
}
