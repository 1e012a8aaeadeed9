package com.norrorix.app.ui.theme

// Los mismos colores con los nombres que usa el código que no es composable.
val fiushDanger = FiushDanger
val fiushNaranja = FiushNaranja
val fiushMesaLibre = FiushMesaLibre
val fiushMesaOcupada = FiushMesaOcupada
val fiushItemPendiente = FiushItemPendiente
val fiushAzulInfo = FiushAzulInfo
