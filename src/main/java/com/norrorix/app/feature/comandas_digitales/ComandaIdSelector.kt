/*
 * Stateless key selector that returns each order's id, boxed as Any.
 */
package com.norrorix.app.feature.comandas_digitales

import com.norrorix.app.core.network.ComandaDigital

object ComandaIdSelector : (ComandaDigital) -> Any {
    override fun invoke(comanda: ComandaDigital): Any = comanda.id
}
