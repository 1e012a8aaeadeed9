package com.norrorix.app.feature.crear_recetas

/** Pestañas de la pantalla de crear recetas. */
enum class Pestana { PRODUCTOS, ELABORADOS, INGREDIENTES }
