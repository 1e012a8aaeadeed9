/*
 * Builds a quotation PDF on A4 pages with Android's PdfDocument, saves it under the app cache and
 * offers it through a share chooser. compartir calls generar, which draws the header, the client
 * and event block, the item table, the totals, the notes and the footer from top to bottom. A
 * running baseline y moves down after each block. The local helper espacio finishes the page and
 * starts a new one when a block would cross the bottom margin. renglones wraps text by measured
 * width, while fecha and cantidad format values for display. The page, canvas, y and page number
 * are mutable locals shared by those closures, and the last page must be finished before writeTo.
 */
package com.norrorix.app.core.pdf

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.Cotizacion
import com.norrorix.app.core.network.DatosNegocio
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Las cotizaciones (presupuesto) se mandan al cliente por PDF. El PDF se arma
 * con PdfDocument nativo; las fuentes las pone el sistema (dibujamos en bold con
 * isFakeBoldText y el resto normal).
 */
object CotizacionPdf {

    /** A4 a 72 ppp. */
    private const val ANCHO = 595f
    /**
     * Drawable content stays between y = MARGEN and ALTO - MARGEN, that is from 40 to 802 points;
     * right-aligned text anchors at ANCHO - MARGEN = 555.
     */
    private const val ALTO = 842f
    private const val MARGEN = 40f
    private val naranja = Color.rgb(249, 115, 22)
    private val FORMATO_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /** "2026-07-02T17:30:05" → "02/07/2026"; si no parsea, devolvemos lo crudo; null → "". */
    fun fecha(iso: String?): String = iso?.let {
        // Only the first 10 characters are parsed, so "2026-07-02T17:30:05" becomes "2026-07-02";
        // if parsing fails, the full untruncated input is returned.
        runCatching { LocalDate.parse(it.take(10)).format(FORMATO_FECHA) }.getOrDefault(it)
    } ?: ""

    /** Cantidades son decimales (1,5 kg) pero casi siempre enteros (3 personas). */
    fun cantidad(v: Double): String {
        // Rounds to two decimals: 3.14159 → 314.159 → 314 → 3.14, shown as "3,14"; 2.0 has no
        // fraction and prints as "2".
        val r = Math.round(v * 100.0) / 100.0
        return if (r == r.toLong().toDouble()) r.toLong().toString() else r.toString().replace('.', ',')
    }

    /** Genera el PDF en caché y abre el selector para enviarlo (WhatsApp, mail…). */
    fun compartir(context: Context, c: Cotizacion, negocio: DatosNegocio) {
        // The file is regenerated on every call and overwrites any earlier file with the same
        // number.
        val archivo = generar(context, c, negocio)
        // FileProvider.getUriForFile throws if no provider with this authority covers the cache
        // "pdfs" folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(send, context.getString(R.string.cot_compartir_pdf, c.numeroTexto))
        )
    }

    private fun generar(context: Context, c: Cotizacion, negocio: DatosNegocio): File {
        val doc = PdfDocument()
        val tNegocio = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 18f; isFakeBoldText = true }
        val tChico = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 10f }
        val tRojo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = naranja; textSize = 11f; isFakeBoldText = true; textAlign = Paint.Align.RIGHT }
        val tTitulo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 16f; isFakeBoldText = true; textAlign = Paint.Align.RIGHT }
        val tMetaDer = Paint(tChico).apply { textAlign = Paint.Align.RIGHT }
        val tSeccion = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = naranja; textSize = 11f; isFakeBoldText = true }
        val tTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 11f }
        val tDer = Paint(tTexto).apply { textAlign = Paint.Align.RIGHT }
        val tBold = Paint(tTexto).apply { isFakeBoldText = true }
        val tMontoTotal = Paint(tDer).apply { isFakeBoldText = true; textSize = 14f; color = naranja }
        val tEtiquetaTotal = Paint(tDer).apply { isFakeBoldText = true; textSize = 14f }
        val tCabecera = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = naranja; textSize = 10f; isFakeBoldText = true }
        val tCabeceraDer = Paint(tCabecera).apply { textAlign = Paint.Align.RIGHT }
        val linea = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }
        // alpha is set after color on purpose, because setting the color also replaces the alpha.
        val lineaFuerte = Paint().apply { color = naranja; alpha = 110; strokeWidth = 1f }

        var numPag = 1
        var pagina = doc.startPage(PdfDocument.PageInfo.Builder(ANCHO.toInt(), ALTO.toInt(), numPag).create())
        var lienzo = pagina.canvas
        // y is the baseline of the next text to draw, not the top of a box.
        var y = MARGEN

        // Only moves to a new page; it redraws nothing, and a block taller than the usable 762
        // points still overflows the page.
        fun espacio(necesario: Float) {
            if (y + necesario > ALTO - MARGEN) {
                doc.finishPage(pagina)
                numPag++
                pagina = doc.startPage(PdfDocument.PageInfo.Builder(ANCHO.toInt(), ALTO.toInt(), numPag).create())
                lienzo = pagina.canvas
                y = MARGEN
            }
        }

        /** Encabezado de la tabla de conceptos (se repite si corta página). */
        fun encabezadoTabla(desX: Float, canX: Float, preX: Float, totX: Float) {
            lienzo.drawText(context.getString(R.string.cot_col_descripcion), desX, y, tCabecera)
            lienzo.drawText(context.getString(R.string.cot_col_cantidad), canX, y, tCabeceraDer)
            lienzo.drawText(context.getString(R.string.cot_col_precio), preX, y, tCabeceraDer)
            lienzo.drawText(context.getString(R.string.cot_col_total), totX, y, tCabeceraDer)
            // The header row uses 19 points in total: 5 down to the rule, then 14 down to the
            // first item baseline.
            y += 5f
            lienzo.drawLine(MARGEN, y, totX, y, lineaFuerte)
            y += 14f
        }

        // 1) Encabezado: negocio / título y número.
        lienzo.drawText(negocio.nombre.ifBlank { context.getString(R.string.cot_doc_sin_negocio) }, MARGEN, y + 16f, tNegocio)
        // The NIT line is optional, but the header block below always advances the full 66 points.
        if (negocio.nit.isNotBlank()) lienzo.drawText("NIT ${negocio.nit}", MARGEN, y + 32f, tChico)
        lienzo.drawText(context.getString(R.string.cot_doc_titulo).uppercase(), ANCHO - MARGEN, y + 10f, tRojo)
        lienzo.drawText(c.numeroTexto, ANCHO - MARGEN, y + 28f, tTitulo)
        lienzo.drawText(context.getString(R.string.cot_doc_emitida, fecha(c.emitidaEl)), ANCHO - MARGEN, y + 42f, tMetaDer)
        lienzo.drawText(context.getString(R.string.cot_doc_vence, fecha(c.venceEl)), ANCHO - MARGEN, y + 54f, tMetaDer)
        y += 66f
        lienzo.drawLine(MARGEN, y, ANCHO - MARGEN, y, lineaFuerte)
        y += 20f

        // 2) Cliente + evento lado a lado.
        val cli = listOf(c.clienteNombre, c.clienteDocumento, c.clienteTelefono).filter { it.isNotBlank() }
        val evt = listOf(
            c.eventoNombre.takeIf { it.isNotBlank() },
            c.eventoFecha?.let { fecha(it) },
            c.eventoLugar.takeIf { it.isNotBlank() },
            c.eventoPersonas?.let { context.getString(R.string.cot_doc_personas, it) },
        ).filterNotNull()
        val col2 = ANCHO / 2f
        lienzo.drawText(context.getString(R.string.cot_doc_cliente), MARGEN, y, tSeccion)
        lienzo.drawText(context.getString(R.string.cot_doc_evento), col2, y, tSeccion)
        y += 15f
        // At least one row is reserved, so two empty lists still take 14 points.
        val filas = maxOf(cli.size, evt.size, 1)
        for (i in 0 until filas) {
            cli.getOrNull(i)?.let { lienzo.drawText(it, MARGEN, y, if (i == 0) tBold else tTexto) }
            evt.getOrNull(i)?.let { lienzo.drawText(it, col2, y, if (i == 0) tBold else tTexto) }
            y += 14f
        }
        y += 14f

        // 3) Tabla de conceptos.
        val cDesc = MARGEN
        // Descriptions wrap within 250 points starting at x = 40; the three numeric columns are
        // right-aligned at 340, 450 and 555.
        val cDescAncho = 250f
        val xCantidad = 340f
        val xPrecio = 450f
        val xTotal = ANCHO - MARGEN
        encabezadoTabla(cDesc, xCantidad, xPrecio, xTotal)

        for (concepto in c.lineas) {
            val partes = renglones(concepto.descripcion, tTexto, cDescAncho)
            // A row's height is its line count times 13 plus 8; for example, a 3-line description
            // needs 47 points.
            val alto = partes.size * 13f + 8f
            // When this check is true, espacio(alto + 30) always breaks the page, and the extra 30
            // points leave room for the repeated 19-point header.
            if (y + alto > ALTO - MARGEN) {
                espacio(alto + 30f)
                encabezadoTabla(cDesc, xCantidad, xPrecio, xTotal)
            }
            // Wrapped lines go at y, y+13 and so on, and the numbers align with the first line.
            partes.forEachIndexed { i, parte -> lienzo.drawText(parte, cDesc, y + i * 13f, tTexto) }
            lienzo.drawText(cantidad(concepto.cantidad), xCantidad, y, tDer)
            lienzo.drawText(Moneda.formatear(concepto.precio), xPrecio, y, tDer)
            lienzo.drawText(Moneda.formatear(concepto.total), xTotal, y, tDer)
            // The step moves to the last line plus 6 for the separator rule, then 14 more; in
            // total that is (n-1)*13 + 20, so a one-line row takes 20 points.
            y += (partes.size - 1) * 13f + 6f
            lienzo.drawLine(MARGEN, y, ANCHO - MARGEN, y, linea)
            y += 14f
        }

        // 4) Totales (a la derecha).
        espacio(60f)
        y += 4f
        val etiqX = ANCHO - MARGEN - 120f
        lienzo.drawText(context.getString(R.string.cot_subtotal), etiqX, y, tDer)
        lienzo.drawText(Moneda.formatear(c.subtotal), ANCHO - MARGEN, y, tDer)
        y += 15f
        // The discount row appears only when the discount is positive, and it is printed negated.
        if (c.descuento > 0) {
            lienzo.drawText(context.getString(R.string.cot_descuento), etiqX, y, tDer)
            lienzo.drawText(Moneda.formatear(-c.descuento), ANCHO - MARGEN, y, tDer)
            y += 15f
        }
        y += 4f
        lienzo.drawText(context.getString(R.string.cot_total), etiqX, y, tEtiquetaTotal)
        lienzo.drawText(Moneda.formatear(c.total), ANCHO - MARGEN, y, tMontoTotal)
        y += 26f

        // 5) Notas + pie.
        if (c.notas.isNotBlank()) {
            // The notes wrap to 515 points, and each line checks space on its own, so notes may
            // continue onto the next page.
            renglones(c.notas, tTexto, ANCHO - 2 * MARGEN).forEach {
                espacio(14f); lienzo.drawText(it, MARGEN, y, tTexto); y += 14f
            }
            y += 10f
        }
        if (negocio.pie.isNotBlank()) {
            renglones(negocio.pie, tChico, ANCHO - 2 * MARGEN).forEach {
                espacio(13f); lienzo.drawText(it, MARGEN, y, tChico); y += 13f
            }
        }

        // The open page must be finished here, before writeTo.
        doc.finishPage(pagina)
        val carpeta = File(context.cacheDir, "pdfs").apply { mkdirs() }
        // Each run of non-alphanumeric characters collapses to one underscore: "COT-0012" becomes
        // "COT_0012".
        val safe = c.numeroTexto.replace(Regex("[^A-Za-z0-9]+"), "_")
        val archivo = File(carpeta, "cotizacion_$safe.pdf")
        archivo.outputStream().use { doc.writeTo(it) }
        // Closing releases the document's resources once the file is written.
        doc.close()
        return archivo
    }

    /** Wrap de texto por ancho (respeta saltos de línea; una palabra sola más ancha que el máximo queda en su renglón). */
    private fun renglones(texto: String, paint: Paint, anchoMax: Float): List<String> {
        // The text is split first on "\n" and then on single spaces, and each word joins the
        // current line while the measured text fits.
        val out = mutableListOf<String>()
        for (brusco in texto.split("\n")) {
            var actual = ""
            for (palabra in brusco.split(" ")) {
                val prueba = if (actual.isEmpty()) palabra else "$actual $palabra"
                // The isEmpty check forces a first word onto the line even if it is wider than
                // anchoMax, which avoids an endless loop of empty lines.
                if (paint.measureText(prueba) <= anchoMax || actual.isEmpty()) actual = prueba
                else { out.add(actual); actual = palabra }
            }
            // Each paragraph's remainder is added even when it is empty, so blank lines in the
            // input keep their vertical space.
            out.add(actual)
        }
        return out
    }
}
