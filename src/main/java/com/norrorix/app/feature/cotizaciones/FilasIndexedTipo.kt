/*
 * Gives each row index in the list a null content type.
 */
package com.norrorix.app.feature.cotizaciones

internal class FilasIndexedTipo(
    private val items: List<FilaCotizacion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
