/*
 * No-argument callback that passes the held prov to viewModel.elegirProveedor when invoked.
 */
package com.norrorix.app.feature.compra

import com.norrorix.app.core.network.ProveedorCompra

internal class ElegirProveedorAction(
    private val viewModel: CompraViewModel,
    private val prov: ProveedorCompra,
) : () -> Unit {
    override fun invoke() = viewModel.elegirProveedor(prov)
}
