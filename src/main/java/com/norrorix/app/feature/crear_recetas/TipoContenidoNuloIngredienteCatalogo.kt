/*
 * Content-type function that returns null for every catalog ingredient.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.IngredienteCatalogo

internal val TipoContenidoNuloIngredienteCatalogo = { _: IngredienteCatalogo -> null }
