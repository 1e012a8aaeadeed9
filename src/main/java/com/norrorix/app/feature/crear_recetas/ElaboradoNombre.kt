/*
 * Lambda that returns a ProductoReceta's nombre.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.ProductoReceta

internal val ElaboradoNombre = { r: ProductoReceta -> r.nombre }
