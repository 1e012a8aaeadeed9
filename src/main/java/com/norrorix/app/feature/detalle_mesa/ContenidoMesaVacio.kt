/*
 * A no-argument function object whose invoke does nothing when called.
 */
package com.norrorix.app.feature.detalle_mesa

class ContenidoMesaVacio : () -> Unit { override fun invoke() {} }
