package com.norrorix.app.core.avisos

// Estado del pedido: SOLO avanza. Un evento tardío no puede "resucitar" un
// pedido ya enviado: el store ignora transiciones hacia atrás.
enum class EstadoPedido { PENDIENTE, COCINA, ENVIADO }
