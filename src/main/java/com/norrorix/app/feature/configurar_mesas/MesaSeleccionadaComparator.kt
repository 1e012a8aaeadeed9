package com.norrorix.app.feature.configurar_mesas

import kotlin.comparisons.compareValues

// The selected mesa sorts last, so it is drawn on top of the others.
internal class MesaSeleccionadaComparator(
    private val viewModel: ConfigurarMesasViewModel,
) : Comparator<MesaEditable> {

    /**
     * false orders before true; unselected pairs compare equal, so a stable sort keeps them in
     * order.
     */
    override fun compare(a: MesaEditable, b: MesaEditable): Int = compareValues(
        a.id == viewModel.mesaSeleccionadaId,
        b.id == viewModel.mesaSeleccionadaId,
    )
}
