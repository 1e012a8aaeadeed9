/*
 * Builds an A4 PDF technical sheet for one article and hands it to another app. compartir calls
 * generar, which draws every section onto PdfDocument pages while moving a single vertical cursor
 * y downward. Local helpers start a new page when the next block would cross the bottom margin.
 * The file is written to cacheDir/pdfs and closed before compartir wraps it in a FileProvider
 * content URI and an ACTION_SEND chooser. Sections without data are skipped, so the layout follows
 * whatever the FichaArticulo holds.
 */
package com.norrorix.app.core.pdf

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument

import androidx.core.content.FileProvider

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.FichaArticulo

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import kotlin.math.roundToLong

/**
 * Genera el PDF de la ficha técnica de un artículo: encabezado, foto,
 * costo y rentabilidad, ingredientes y modo de preparación.
 */
object FichaTecnicaPdf {

    /**
     * Page size is in PDF points (1/72 inch). PageInfo takes ints, so these values are truncated
     * with toInt each time a page starts.
     */
    private const val ANCHO = 595f            // A4 en puntos
    private const val ALTO = 842f
    private const val MARGEN = 40f
    private val naranja = Color.rgb(249, 115, 22)
    private val LOCALE_CO = Locale("es", "CO")

    private fun moneda(v: Double): String = Moneda.formatear(v)

    /** Genera el PDF y lo entrega a otra app a través del chooser de compartir. */
    fun compartir(
        context: Context,
        f: FichaArticulo,
        foto: Bitmap?,
        tituloChooser: String,
    ) {
        val archivo = generar(context, f, foto)
        // The authority must match a FileProvider declared with this packageName suffix whose
        // paths cover cacheDir/pdfs, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            archivo,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, tituloChooser))
    }

    /** Formato de cantidad: redondeada a 2 decimales con coma; los enteros van sin decimales. */
    private fun cantidad(v: Double): String {
        // Rounds to hundredths first, so the integer test below sees the rounded value. For
        // example, 2.999 becomes 3.0 and prints "3", while 2.5 prints "2,50" with the Colombian
        // decimal comma.
        val r = (v * 100).roundToLong() / 100.0
        return if (r == r.toLong().toDouble()) r.toLong().toString()
        else String.format(LOCALE_CO, "%.2f", r)
    }

    /** Construye el documento y devuelve el archivo generado en cacheDir/pdfs. */
    private fun generar(context: Context, f: FichaArticulo, foto: Bitmap?): File {
        data class StatItem(val etiqueta: String, val valor: String)

        val base = f.base
        val doc = PdfDocument()

        // Pinturas
        val pTitulo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 18f; isFakeBoldText = true }
        val pSub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 11f }
        val pSeccion = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = naranja; textSize = 13f; isFakeBoldText = true }
        val pLinea = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }
        val pTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 11f }
        val pTextoBold = Paint(pTexto).apply { isFakeBoldText = true }
        val pCabTabla = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = naranja; textSize = 10f; isFakeBoldText = true }
        val pStatLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 9f }
        val pStatVal = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 13f; isFakeBoldText = true }

        var pageNum = 1
        // Pages are numbered from 1. The nested functions below share page, canvas and y, so code
        // must read canvas again after any espacio call, because that call may replace it.
        var page = doc.startPage(PdfDocument.PageInfo.Builder(ANCHO.toInt(), ALTO.toInt(), pageNum).create())
        var canvas = page.canvas
        var y = MARGEN

        fun nuevaPagina() {
            doc.finishPage(page)
            pageNum++
            page = doc.startPage(PdfDocument.PageInfo.Builder(ANCHO.toInt(), ALTO.toInt(), pageNum).create())
            canvas = page.canvas
            y = MARGEN
        }
        // Call this before drawing a block of the given height. If the block would pass ALTO -
        // MARGEN (802), it moves to the top of a new page. A block taller than one page is not
        // split.
        fun espacio(alto: Float) { if (y + alto > ALTO - MARGEN) nuevaPagina() }
        fun linea(delta: Float = 16f) { y += delta }

        // Reserves 28 points and then advances 10 to the baseline, 4 to the rule and 14 below it,
        // which is 28 in total. This keeps a heading and its rule on the same page.
        fun seccion(titulo: String) {
            espacio(28f)
            y += 10f
            canvas.drawText(titulo, MARGEN, y, pSeccion)
            y += 4f
            // Copies pLinea so the orange tint does not change the gray rule used under table
            // rows.
            canvas.drawLine(MARGEN, y, ANCHO - MARGEN, y, Paint(pLinea).apply { color = naranja; alpha = 100 })
            y += 14f
        }

        // ---- Encabezado ----
        canvas.drawText(base.nombre, MARGEN, y + 14f, pTitulo)
        y += 18f
        if (base.categoria.isNotBlank()) { y += 14f; canvas.drawText(base.categoria, MARGEN, y, pSub) }
        y += 10f

        // ---- Foto (si hay) ----
        if (foto != null) {
            val maxW = ANCHO - 2 * MARGEN
            val maxH = 160f
            // Shrinks the photo to fit 515 x 160 points and never enlarges it. For example, a 1030
            // x 200 bitmap gives min(0.5, 0.8, 1) = 0.5 and is drawn at 515 x 100.
            val escala = minOf(maxW / foto.width, maxH / foto.height, 1f)
            val w = foto.width * escala
            val h = foto.height * escala
            espacio(h + 10f)
            canvas.drawBitmap(foto, null, RectF(MARGEN, y, MARGEN + w, y + h), null)
            y += h + 14f
        }

        // ---- Costo y rentabilidad ----
        val costoTotal = f.receta.sumOf { it.costoLinea }
        val porciones = f.rendimientoPorciones
        // With no portions, the whole recipe cost is used as the per-portion cost.
        val costoPorcion = if (porciones > 0) costoTotal / porciones else costoTotal

        val stats = buildList {
            if (porciones > 0) add(StatItem("Rendimiento (porciones)", cantidad(porciones)))
            if (f.receta.isNotEmpty()) add(StatItem("Costo por porción", moneda(costoPorcion)))
            if (base.precioVenta != 0.0) {
                add(StatItem("Precio de venta", moneda(base.precioVenta)))
                if (f.receta.isNotEmpty()) {
                    // Margin is a share of the sale price. A price of 10000 with a portion cost of
                    // 6500 gives 35, shown as "35%". A cost above the price gives a negative
                    // margin.
                    val margen = ((base.precioVenta - costoPorcion) / base.precioVenta) * 100.0
                    add(StatItem("Margen", "${cantidad(margen)}%"))
                }
            }
            if (f.tiempoPreparacionMin > 0) add(StatItem("Tiempo de preparación", "${cantidad(f.tiempoPreparacionMin)} min"))
        }
        if (stats.isNotEmpty()) {
            espacio(50f)
            // The stats split the content width equally, so four items get 128.75 points each.
            // Each label and value is left-aligned at the start of its column.
            val ancho = (ANCHO - 2 * MARGEN) / stats.size
            stats.forEachIndexed { i, st ->
                val x = MARGEN + i * ancho
                canvas.drawText(st.etiqueta, x, y + 12f, pStatLabel)
                canvas.drawText(st.valor, x, y + 30f, pStatVal)
            }
            y += 44f
        }

        // ---- Ingredientes y costos ----
        if (f.receta.isNotEmpty()) {
            seccion("Ingredientes")
            // columnas
            val cN = MARGEN; val cCant = MARGEN + 220f; val cCosto = MARGEN + 340f; val cLinea = MARGEN + 445f
            canvas.drawText("Ingrediente", cN, y, pCabTabla)
            canvas.drawText("Cantidad", cCant, y, pCabTabla)
            canvas.drawText("Costo unit", cCosto, y, pCabTabla)
            canvas.drawText("Costo", cLinea, y, pCabTabla)
            y += 4f
            canvas.drawLine(MARGEN, y, ANCHO - MARGEN, y, Paint(pLinea).apply { color = naranja; alpha = 100 })
            y += 14f
            // Each row reserves 16 points but advances 18 (6 to its rule, 12 after it). The column
            // header is not repeated when rows continue on a new page.
            f.receta.forEach { r ->
                espacio(16f)
                canvas.drawText(r.nombre, cN, y, pTexto)
                canvas.drawText("${cantidad(r.cantidad)} ${r.unidad}", cCant, y, pTexto)
                canvas.drawText(moneda(r.costoUnitario), cCosto, y, pTexto)
                canvas.drawText(moneda(r.costoLinea), cLinea, y, pTexto)
                y += 6f
                canvas.drawLine(MARGEN, y, ANCHO - MARGEN, y, pLinea)
                y += 12f
            }
            espacio(18f)
            canvas.drawText("Costo total de la receta", cN, y, pTextoBold)
            canvas.drawText(moneda(costoTotal), cLinea, y, pTextoBold)
            y += 14f
        }

        // ---- Modo de preparación + equipo ----
        val pasos = f.modoPreparacion.orEmpty().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        if (pasos.isNotEmpty() || !f.equipoPreparacion.isNullOrBlank()) {
            seccion("Modo de preparación")
            pasos.forEach { p ->
                espacio(16f)
                canvas.drawText("• $p", MARGEN, y, pTexto)
                linea()
            }
            f.equipoPreparacion?.takeIf { it.isNotBlank() }?.let {
                espacio(16f)
                linea(4f)
                canvas.drawText("Equipo / utensilios: $it", MARGEN, y, Paint(pSub))
                linea(14f)
            }
        }

        // Only the last page is finished here. Earlier pages were finished by nuevaPagina.
        doc.finishPage(page)

        val dir = File(context.cacheDir, "pdfs").apply { mkdirs() }
        // Every run of characters other than ASCII letters and digits becomes one underscore, so
        // "Pan de Maíz" gives ficha_Pan_de_Ma_z.pdf. Names that reduce to the same text write to
        // the same file.
        val nombre = "ficha_" + base.nombre.replace(Regex("[^A-Za-z0-9]+"), "_") + ".pdf"
        val archivo = File(dir, nombre)
        // use closes the stream after writing. doc.close then releases the document, which cannot
        // be used afterwards.
        FileOutputStream(archivo).use { doc.writeTo(it) }
        doc.close()
        return archivo
    }
}
