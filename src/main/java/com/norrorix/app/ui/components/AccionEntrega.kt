package com.norrorix.app.ui.components

/**
 * Acción que dispara el botón de una entrega.
 */
enum class AccionEntrega { LLAMAR, REINTENTAR, CANCELAR, BLOQUEADA }
