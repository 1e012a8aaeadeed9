package com.norrorix.app.feature.flujo_ventas

/** Botones de acceso rápido del flujo de ventas: el día de hoy o un rango de fechas. */
enum class Atajo { HOY, SEMANA, MES, MES_PASADO }
