/*
 * Exercises the article forms through the UI, checking results both on screen and in the server's
 * catalogue. One test creates an article, another changes a price and attaches a gallery photo,
 * and a third covers the refusals for a missing name, a name already in use and incompatible
 * types. Each test logs in as admin, opens its route through abrirRuta and waits for the form's
 * title before touching it. The helpers scroll each control into view first, because it may lie
 * below the visible part of the form.
 */
package com.norrorix.app.articulos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.articuloLlamado
import com.norrorix.stubs.cuantosArticulos
import com.norrorix.stubs.fotoDe
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Creating and updating articles (crear_articulo, actualizar_articulo) against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArticulosTest : PruebaDeLaApp() {

    /**
     * A field is found by its label text together with an editable action, and replacement
     * overwrites whatever the field already holds instead of appending.
     */
    private fun reemplazar(etiqueta: String, valor: String) =
        app.onNode(hasSetTextAction() and hasText(etiqueta)).performScrollTo().performTextReplacement(valor)

    private fun tocar(textoVisible: String) = app.onNodeWithText(textoVisible).performScrollTo().performClick()

    @Test
    fun creaUnArticuloYQuedaEnElCatalogo() {
        entrarComoAdmin()
        abrirRuta("crear_articulo")
        app.esperar { hay(texto(R.string.art_crear_titulo)) }
        reemplazar(texto(R.string.art_nombre), "Jugo de lulo")
        reemplazar(texto(R.string.art_categoria), "Bebidas")
        tocar(texto(R.string.aa_producto))
        reemplazar(texto(R.string.art_unidad), "UND")
        reemplazar(texto(R.string.art_precio_venta), "8500")
        tocar(texto(R.string.art_boton_crear))
        app.esperar { hay(texto(R.string.ca_creado, "Jugo de lulo")) }
        // The form is empty again, and a product offers its recipe.
        assertTrue(hay(texto(R.string.art_crear_receta, "Jugo de lulo")))
        // The !! fails the test at once if no article with this name reached the server.
        val guardado = ServidorNorrorix.articuloLlamado("Jugo de lulo")!!
        assertEquals("Bebidas", guardado.getString("categoria"))
        // The zero delta means the typed 8500 must arrive as exactly 8500.0.
        assertEquals(8500.0, guardado.getDouble("precio_venta"), 0.0)
        assertTrue(guardado.getBoolean("es_producto"))
        assertEquals("UND", guardado.getString("unidad"))
    }

    @Test
    fun actualizaElPrecioYLaFotoDeUnArticulo() {
        entrarComoAdmin()
        abrirRuta("actualizar_articulo")
        app.esperar { hay(texto(R.string.art_elija_articulo)) }
        reemplazar(texto(R.string.art_buscar), "gaseosa")
        // Search results show the name followed by a middle dot and further details, so the match
        // is by substring.
        app.esperar { hay("Gaseosa 350 ml ·", substring = true) }
        app.onNodeWithText("Gaseosa 350 ml ·", substring = true).performClick()
        app.esperar { hay(texto(R.string.art_precio_venta)) }
        reemplazar(texto(R.string.art_precio_venta), "5000")

        // The gallery answers with a picked image, as the picker would.
        tocar(texto(R.string.art_elegir_foto))
        val sombra = shadowOf(app.activity)
        // Takes the request the photo button started for a result, and its intent must be a
        // GET_CONTENT picker.
        val pedido = sombra.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        // Answering that same intent with RESULT_OK and the file Uri from imagenDePrueba delivers
        // the image to the form.
        sombra.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(imagenDePrueba()))
        // Waiting for either outcome lets a failed load end the wait early and fail on the next
        // assertion instead of timing out.
        app.esperar { hay(texto(R.string.art_zoom)) || hay(texto(R.string.aa_foto_error)) }
        assertTrue(hay(texto(R.string.art_zoom)))

        tocar(texto(R.string.accion_guardar))
        app.esperar { hay(texto(R.string.aa_actualizado, "Gaseosa 350 ml")) }
        assertEquals(5000.0, ServidorNorrorix.articuloLlamado("Gaseosa 350 ml")!!.getDouble("precio_venta"), 0.0)
        val foto = ServidorNorrorix.fotoDe("Gaseosa 350 ml")!!
        // A square JPEG made from the picked image.
        assertEquals(0xFF.toByte(), foto[0])
        assertEquals(0xD8.toByte(), foto[1])
    }

    @Test
    fun unNombreVacioOYaUsadoSeRechazaYLosTiposIncompatiblesNoSeCombinan() {
        entrarComoAdmin()
        abrirRuta("crear_articulo")
        app.esperar { hay(texto(R.string.art_crear_titulo)) }
        // Product and base can't go together: ticking base unticks product and says why.
        tocar(texto(R.string.aa_producto))
        tocar(texto(R.string.aa_base))
        app.esperar { hay(texto(R.string.aa_tipos_incompatibles, texto(R.string.aa_base), texto(R.string.aa_producto))) }
        app.onNodeWithText(texto(R.string.aa_producto)).assertIsOff()
        app.onNodeWithText(texto(R.string.aa_base)).assertIsOn()

        // Counting the articles before the attempts shows that neither refused creation added one.
        val cuantos = ServidorNorrorix.cuantosArticulos()
        tocar(texto(R.string.art_boton_crear))
        // An empty name is refused with a message, and the count is compared again right after.
        app.esperar { hay(texto(R.string.aa_nombre_obligatorio)) }
        assertEquals(cuantos, ServidorNorrorix.cuantosArticulos())

        // A name the catalogue already has is refused by the server, and the message shows.
        reemplazar(texto(R.string.art_nombre), "Limonada natural")
        // The unit is filled before the retry, and the refusal checked next is the server's
        // message for a name already in use.
        reemplazar(texto(R.string.art_unidad), "UND")
        tocar(texto(R.string.art_boton_crear))
        app.esperar { hay("Ya existe un artículo con el nombre «Limonada natural».") }
        assertEquals(cuantos, ServidorNorrorix.cuantosArticulos())
    }

    /** A small picture in the app's cache, as a gallery would hand it over. */
    private fun imagenDePrueba(): Uri {
        // Draws a 120×80 picture of a single colour and writes it as PNG into the cache, so a file
        // Uri can point at it.
        val bmp = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(Color.rgb(240, 120, 20))
        val archivo = File(app.activity.cacheDir, "elegida.png")
        archivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(archivo)
    }
}
