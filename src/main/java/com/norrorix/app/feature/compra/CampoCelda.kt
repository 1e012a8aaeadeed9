/*
 * Names one of a grid row's two cell fields, quantity or cost.
 */
package com.norrorix.app.feature.compra

enum class CampoCelda { CANTIDAD, COSTO }
