/*
 * Wraps imprimirPrecuenta as a no-argument function object that delegates to the view model.
 */
package com.norrorix.app.feature.detalle_mesa

class ImprimirPrecuentaAccion(private val viewModel: DetalleMesaViewModel) : () -> Unit { override fun invoke() = viewModel.imprimirPrecuenta() }
