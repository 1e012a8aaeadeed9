package com.norrorix.app.feature.cotizaciones

import com.norrorix.app.core.network.Persona

/**
 * Acción al tocar una persona de la sección de cliente: la elige como
 * cliente de la cotización.
 */
internal fun alElegirCliente(viewModel: EditorCotizacionViewModel, p: Persona): () -> Unit =
    { viewModel.elegirCliente(p) }
