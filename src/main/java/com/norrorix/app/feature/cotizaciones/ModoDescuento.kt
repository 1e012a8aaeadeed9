/*
 * Discount input mode: MONTO takes a currency amount, PCT a percentage of the subtotal.
 */
package com.norrorix.app.feature.cotizaciones

enum class ModoDescuento { MONTO, PCT }
