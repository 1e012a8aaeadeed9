package com.norrorix.app.feature.domicilios

// Tipo de contenido de los items: ninguno.
object SinTipoContenido : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so any row's layout may be reused for any other.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
