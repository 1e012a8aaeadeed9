/*
 * Forwards table events to the view model, reloading when the grid changed or the event names the
 * shown table's id; ignored while no table is loaded.
 */
package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.network.EscuchaDeEventos
import kotlinx.coroutines.flow.FlowCollector

class MesaEventCollector(
    private val model: DetalleMesaViewModel,
) : FlowCollector<EscuchaDeEventos.AvisoDeMesas> {
    override suspend fun emit(mesas: EscuchaDeEventos.AvisoDeMesas) {
        val miMesa = model.mesa ?: return
        if (mesas.cambioLaGrilla || mesas.mesasAfectadas.contains(miMesa.id)) {
            model.traerDeNuevoLaMesa()
        }
    }
}
