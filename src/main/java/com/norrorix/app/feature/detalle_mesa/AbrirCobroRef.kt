/*
 * Wraps the view model's abrirCobro call as a no-argument function object.
 */
package com.norrorix.app.feature.detalle_mesa

class AbrirCobroRef(private val viewModel: DetalleMesaViewModel) : () -> Unit { override fun invoke() = viewModel.abrirCobro() }
