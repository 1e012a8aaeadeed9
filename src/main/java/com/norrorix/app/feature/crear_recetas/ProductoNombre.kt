package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.ProductoReceta

/**
 * Maps a product to its nombre; gives the same result as ElaboradoNombre.
 */
internal val ProductoNombre = { r: ProductoReceta -> r.nombre }
