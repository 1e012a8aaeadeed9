/*
 * Keys a catalog ingredient by id with an "i-" prefix: id 3 gives "i-3".
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.IngredienteCatalogo

internal object IngredienteCatalogoKey : (IngredienteCatalogo) -> Any {
    override fun invoke(i: IngredienteCatalogo): Any = "i-${i.id}"
}
