package com.norrorix.app.feature.actualizar_articulo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Ajustes de la foto de un artículo.
 *
 * La foto se exporta en cuadrado, pero se aceptan fotos verticales/horizontales: el recorte del
 * JPEG depende de estos ajustes. Las coordenadas son fracciones de la foto más el zoom.
 *
 * @param zoom aumento del recorte (1 = recorte máximo cuadrado; mayor = más cerca).
 * @param centroX,centroY centro del recorte, en fracción 0..1 del lado ancho/alto de la foto.
 * @param brillo,contraste,saturacion porcentaje; 100 = sin cambio.
 */
data class AjusteFoto(
    val zoom: Float = 1f,
    val centroX: Float = 0.5f,
    val centroY: Float = 0.5f,
    val brillo: Float = 100f,
    val contraste: Float = 100f,
    val saturacion: Float = 100f,
) {
    /** Lado del recorte cuadrado en píxeles de la foto. */
    private fun lado(ancho: Int, alto: Int): Float = min(ancho, alto) / zoom

    /**
     * Región a recortar en píxeles de la foto, clampeada a sus bordes.
     */
    fun recortePx(ancho: Int, alto: Int): Rect {
        val lado = lado(ancho, alto)
        // Keeps the square inside the photo. This assumes zoom ≥ 1, so the side is never longer
        // than the shorter edge. Example: 1200×800 at zoom 2 gives side 400, and centroX 0.9
        // (1080) is clamped to 1000.
        val cx = (centroX * ancho).coerceIn(lado / 2f, ancho - lado / 2f)
        val cy = (centroY * alto).coerceIn(lado / 2f, alto - lado / 2f)
        // Rounding can shift the square by a pixel, so the side and corner are clamped again. The
        // Rect is never empty or outside the photo.
        val l = lado.roundToInt().coerceIn(1, min(ancho, alto))
        val left = (cx - lado / 2f).roundToInt().coerceIn(0, ancho - l)
        val top = (cy - lado / 2f).roundToInt().coerceIn(0, alto - l)
        return Rect(left, top, left + l, top + l)
    }

    /** Desplaza el centro del recorte arrastrando en pantalla (clampeado a la foto). */
    fun mover(dx: Float, dy: Float, vistaPx: Float, ancho: Int, alto: Int): AjusteFoto {
        if (vistaPx <= 0f) return this
        val lado = lado(ancho, alto)
        // Lo que se arrastra: un píxel en pantalla vale (lado / vistaPx) píxeles de la foto.
        val escala = lado / vistaPx
        // The drag is subtracted, so the photo follows the finger.
        val cx = (centroX * ancho - dx * escala).coerceIn(lado / 2f, ancho - lado / 2f)
        val cy = (centroY * alto - dy * escala).coerceIn(lado / 2f, alto - lado / 2f)
        return copy(centroX = cx / ancho, centroY = cy / alto)
    }

    /** Aplica zoom sin perder el centro, clampeado a la foto. */
    fun conZoom(nuevo: Float, ancho: Int, alto: Int): AjusteFoto {
        // Reading the center from the clamped crop discards any stored center that pointed past
        // the edges.
        val recorte = recortePx(ancho, alto) // centrado y clampeado con el zoom actual
        return copy(
            zoom = nuevo.coerceIn(1f, 4f),
            centroX = recorte.exactCenterX() / ancho,
            centroY = recorte.exactCenterY() / alto,
        )
    }

    /** Matriz de filtro Android: brillo, contraste y saturación. */
    fun matriz(): ColorMatrix {
        val m = ColorMatrix()
        val b = brillo / 100f
        // Scales RGB only. postConcat applies brightness, then contrast, then saturation, so
        // reordering changes the result.
        m.postConcat(ColorMatrix(floatArrayOf(b, 0f, 0f, 0f, 0f, 0f, b, 0f, 0f, 0f, 0f, 0f, b, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
        val c = contraste / 100f
        // This offset keeps mid-gray 127.5 fixed. With c = 1.5, t = -63.75, and 127.5 × 1.5 −
        // 63.75 = 127.5.
        val t = (1f - c) * 127.5f
        m.postConcat(ColorMatrix(floatArrayOf(c, 0f, 0f, 0f, t, 0f, c, 0f, 0f, t, 0f, 0f, c, 0f, t, 0f, 0f, 0f, 1f, 0f)))
        m.postConcat(ColorMatrix().apply { setSaturation(saturacion / 100f) })
        return m
    }

    /** Recorta y filtra la foto y la deja lista para guardar como JPEG cuadrado. */
    fun exportar(foto: Bitmap): ByteArray {
        val recorte = recortePx(foto.width, foto.height)
        // Output is at most 800 px, and smaller crops are not upscaled.
        val lado = min(800, recorte.width())
        val cuadrado = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        Canvas(cuadrado).drawBitmap(
            foto, recorte, Rect(0, 0, lado, lado),
            Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(matriz()) },
        )
        val salida = ByteArrayOutputStream()
        cuadrado.compress(Bitmap.CompressFormat.JPEG, 85, salida)
        return salida.toByteArray()
    }
}
