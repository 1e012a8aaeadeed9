/*
 * A function object that takes no arguments; calling it has no effect.
 */
package com.norrorix.app.feature.detalle_mesa

class DetalleMesaVacio : () -> Unit { override fun invoke() {} }
