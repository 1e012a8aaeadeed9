package com.norrorix.app.ui.theme

import androidx.compose.ui.graphics.Color

// Colores de la marca y de los estados del punto de venta.
val FiushAzulOscuro = Color(0xFF0D1B2A)
val FiushBlanco = Color(0xFFFFFFFF)
val FiushDanger = Color(0xFFD32F2F)
val FiushNaranja = Color(0xFFF57C00)
val FiushMesaLibre = Color(0xFF2E7D32)
val FiushMesaOcupada = Color(0xFFC62828)
val FiushItemPendiente = Color(0xFFF9A825)
val FiushAzulInfo = Color(0xFF1976D2)
