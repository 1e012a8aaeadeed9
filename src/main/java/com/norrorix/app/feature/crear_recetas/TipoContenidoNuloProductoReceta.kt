/*
 * Content-type function that returns null for every ProductoReceta.
 */
package com.norrorix.app.feature.crear_recetas

import com.norrorix.app.core.network.ProductoReceta

internal val TipoContenidoNuloProductoReceta = { _: ProductoReceta -> null }
