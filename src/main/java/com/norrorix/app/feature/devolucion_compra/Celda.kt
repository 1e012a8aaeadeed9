/*
 * Declares two enum constants, CANTIDAD and COSTO.
 */
package com.norrorix.app.feature.devolucion_compra

enum class Celda { CANTIDAD, COSTO }
