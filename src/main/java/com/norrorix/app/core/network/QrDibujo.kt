package com.norrorix.app.core.network

import android.util.Base64

/**
 * Modulos de un QR como corridas horizontales por fila, leidos de un
 * `data:image/svg+xml;base64,` cuyo path describe cada tramo como `M<x> <y>h<ancho>v1h-<ancho>z`.
 */
data class QrDibujo(val lado: Int, val corridas: List<Corrida>) {

    data class Corrida(val fila: Int, val columna: Int, val ancho: Int)

    companion object {
        private const val PREFIJO = "data:image/svg+xml;base64,"
        private val VIEW_BOX = Regex("""viewBox="0 0 (\d+) \d+"""")
        private val PATH = Regex("""<path[^>]*\sd="([^"]*)"""")
        /**
         * Only segments of exactly this shape count; others are skipped. "M3 5h4v1h-4z" gives row
         * 5, column 3, width 4.
         */
        private val TRAMO = Regex("""M(\d+) (\d+)h(\d+)v1h-\d+z""")

        fun desdeDataUri(dataUri: String?): QrDibujo? {
            if (dataUri.isNullOrBlank() || !dataUri.startsWith(PREFIJO)) return null
            val base64 = dataUri.removePrefix(PREFIJO)
            val svg = try {
                String(Base64.decode(base64, Base64.DEFAULT), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                return null
            }

            // The viewBox width becomes the side; the height is ignored.
            val viewBox = VIEW_BOX.find(svg)
                ?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 } ?: return null
            val path = PATH.find(svg)?.groupValues?.get(1) ?: return null

            // En el path, x es la columna e y la fila
            val tramos = TRAMO.findAll(path).map { tramo ->
                val (col, fila, ancho) = tramo.destructured
                // The capture order is x then y, so the values are swapped to fit Corrida's
                // row-first order.
                Corrida(fila.toInt(), col.toInt(), ancho.toInt())
            }.toList()
            // With no recognised segments, null is returned instead of an empty drawing.
            if (tramos.isEmpty()) return null
            return QrDibujo(viewBox, tramos)
        }
    }
}
