/*
 * Drives the recipe builder for an article whose id is given in the route. Tests tap ingredient
 * pills from the catalogue, fill in gram quantities, save, and then read the server's recipe
 * through recetaDe, which maps each ingredient name to a Triple of quantity, kind ("base" or
 * "seleccionable") and extra price. The tall window qualifier lets the catalogue and the lines fit
 * on screen. The third test covers a missing quantity and the dialog that asks before leaving with
 * unsaved edits.
 */
package com.norrorix.app.crear_recetas

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.recetaDe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Recipes (crear_recetas) against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
class CrearRecetasTest : PruebaDeLaApp() {

    /** The ingredient's pill in the catalogue (the first node with its name). */
    private fun tocarPastilla(nombre: String) = app.onAllNodesWithText(nombre)[0].performClick()

    /**
     * Quantity fields are matched by their label plus " (GR)", and i picks the i-th one in tree
     * order.
     */
    private fun cantidad(i: Int, valor: String) =
        app.onAllNodes(hasSetTextAction() and hasText(texto(R.string.rb_cantidad) + " (GR)"))[i].performTextInput(valor)

    /**
     * Only the latest toast is compared, so an earlier identical message would satisfy this check
     * too.
     */
    private fun avisoMostrado(texto: String) = ShadowToast.getTextOfLatestToast() == texto

    @Test
    fun agregaDosIngredientesVeElCostoGuardaYAlVolverLosEncuentra() {
        entrarComoAdmin()
        // The id in the route picks which article's recipe is opened.
        abrirRuta("crear_recetas?id=5")
        // Waits for both the recipe's header and the ingredient catalogue before tapping.
        app.esperar { hay(texto(R.string.rec_receta_de, "Ajiaco santafereño")) && hay("Arroz blanco") }
        tocarPastilla("Arroz blanco")
        tocarPastilla("Pechuga de pollo")
        // Each tapped pill adds a line, so two quantity fields mean both ingredients were added.
        app.esperar { app.onAllNodes(hasSetTextAction() and hasText(texto(R.string.rb_cantidad) + " (GR)")).fetchSemanticsNodes().size == 2 }
        cantidad(0, "200")
        cantidad(1, "150")
        // 4 500 per 1000 GR × 200 + 18 000 per 1000 GR × 150.
        app.esperar { hay(texto(R.string.rec_costo_total, Moneda.formatear(900.0 + 2700.0))) }
        app.onNodeWithText(texto(R.string.accion_guardar)).performClick()
        app.esperar { avisoMostrado(texto(R.string.cr_guardada_aviso, "Ajiaco santafereño")) }
        // Plain ingredients are stored as "base" with an extra price of 0.
        assertEquals(
            mapOf("Arroz blanco" to Triple(200.0, "base", 0.0), "Pechuga de pollo" to Triple(150.0, "base", 0.0)),
            ServidorNorrorix.recetaDe("Ajiaco santafereño"),
        )
        // Reopened from the server, the recipe has both lines.
        app.onNodeWithContentDescription(texto(R.string.comun_volver)).performClick()
        // rutaActual reports the route pattern, so leaving the builder is detected when the
        // pattern changes.
        app.esperar { rutaActual() != "Ruta: crear_recetas?id={articuloId}" }
        abrirRuta("crear_recetas?id=5")
        // The quantities come back from the server, not from screen state.
        app.esperar { hay("200") && hay("150") }
    }

    @Test
    fun unIngredienteSeleccionableLlevaSuPrecioAdicionalYVuelveABase() {
        entrarComoAdmin()
        abrirRuta("crear_recetas?id=6")
        // This article already has a saved line at 150, so the recipe loads with content.
        app.esperar { hay(texto(R.string.rec_receta_de, "Pechuga a la plancha")) && hay("150") }
        // The second line (rice) becomes a selectable extra at 3.000.
        app.onAllNodesWithText(texto(R.string.rec_seleccionable))[1].performClick()
        app.esperar { hay(texto(R.string.rec_precio_adicional)) }
        app.onNode(hasSetTextAction() and hasText(texto(R.string.rec_precio_adicional))).performTextInput("3000")
        app.onNodeWithText(texto(R.string.accion_guardar)).performClick()
        app.esperar { avisoMostrado(texto(R.string.cr_guardada_aviso, "Pechuga a la plancha")) }
        // Only the rice entry is looked up; it now carries its kind and the 3.000 extra price.
        assertEquals(Triple(150.0, "seleccionable", 3000.0), ServidorNorrorix.recetaDe("Pechuga a la plancha")["Arroz blanco"])

        // Unticking takes it back to a plain ingredient.
        ShadowToast.reset()
        app.onAllNodesWithText(texto(R.string.rec_seleccionable))[1].performClick()
        app.onNodeWithText(texto(R.string.accion_guardar)).performClick()
        // Because the toasts were reset first, this wait can't be met by the first save's
        // identical message.
        app.esperar { avisoMostrado(texto(R.string.cr_guardada_aviso, "Pechuga a la plancha")) }
        // Unticking sets the kind back to "base" and the extra price back to 0.
        assertEquals(Triple(150.0, "base", 0.0), ServidorNorrorix.recetaDe("Pechuga a la plancha")["Arroz blanco"])
    }

    @Test
    fun sinCantidadNoGuardaYSalirConCambiosPreguntaAntes() {
        entrarComoAdmin()
        abrirRuta("crear_recetas?id=5")
        app.esperar { hay(texto(R.string.rec_receta_de, "Ajiaco santafereño")) && hay("Arroz blanco") }
        tocarPastilla("Arroz blanco")
        app.esperar { hay(texto(R.string.rb_cantidad) + " (GR)") }
        app.onNodeWithText(texto(R.string.accion_guardar)).performClick()
        // The message names the ingredient that is missing a quantity.
        app.esperar { avisoMostrado(texto(R.string.cr_falta_cantidad, "Arroz blanco")) }
        // The failed save sent nothing to the server.
        assertTrue(ServidorNorrorix.recetaDe("Ajiaco santafereño").isEmpty())

        // Leaving asks first; staying keeps the edit, leaving drops it.
        app.onNodeWithContentDescription(texto(R.string.comun_volver)).performClick()
        app.esperar { hay(texto(R.string.rec_salir_mensaje)) }
        app.onNodeWithText(texto(R.string.rec_seguir)).performClick()
        app.esperar { !hay(texto(R.string.rec_salir_mensaje)) }
        // Choosing to stay keeps the unsaved line on screen.
        assertTrue(hay(texto(R.string.rb_cantidad) + " (GR)"))
        app.onNodeWithContentDescription(texto(R.string.comun_volver)).performClick()
        app.esperar { hay(texto(R.string.rec_salir)) }
        app.onNodeWithText(texto(R.string.rec_salir)).performClick()
        // Leaving drops the edit and lands on the lobby, and the server still has no recipe.
        app.esperar { rutaActual() == "Ruta: lobby" }
        assertTrue(ServidorNorrorix.recetaDe("Ajiaco santafereño").isEmpty())
    }
}
