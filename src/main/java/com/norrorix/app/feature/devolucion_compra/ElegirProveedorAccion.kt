/*
 * Binds one supplier to a no-argument callback that passes it to the view model's elegirProveedor
 * when invoked.
 */
package com.norrorix.app.feature.devolucion_compra

import com.norrorix.app.core.network.ProveedorCompra

/** Selecciona este proveedor para la devolución. */
internal class ElegirProveedorAccion(
    private val viewModel: DevolucionCompraViewModel,
    private val proveedor: ProveedorCompra,
) : () -> Unit {
    override fun invoke() = viewModel.elegirProveedor(proveedor)
}
