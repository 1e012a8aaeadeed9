/*
 * Identifies a quotation line's description, quantity or price field.
 */
package com.norrorix.app.feature.cotizaciones

enum class CampoLinea { DESCRIPCION, CANTIDAD, PRECIO }
