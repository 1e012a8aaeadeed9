/*
 * Lambda that returns an IngredienteCatalogo's nombre.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.IngredienteCatalogo

internal val IngredienteNombre = { c: IngredienteCatalogo -> c.nombre }
