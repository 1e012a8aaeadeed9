package com.norrorix.app.comandas_digitales

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.avanzarRenglonEnOtroEquipo
import com.norrorix.stubs.comandasArchivadas
import com.norrorix.stubs.enviarMesaACocina
import com.norrorix.stubs.estadosDeComanda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The kitchen board: orders sent to the kitchen, their lines advanced, delivered ones shown, hidden and cleared. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComandasDigitalesTest : PruebaDeLaApp() {
    private val renglon = "2 × Bandeja paisa"

    /** The board redraws as it reloads, so a node found may be gone by the tap: tap again until one lands. */
    private fun tocar(texto: String) =
        app.esperar { hay(texto) && runCatching { app.onNodeWithText(texto).performClick() }.isSuccess }

    /** The state chips scroll sideways. */
    private fun chip(texto: String) =
        app.esperar { hay(texto) && runCatching { app.onNodeWithText(texto).performScrollTo().performClick() }.isSuccess }

    @Test
    fun unaComandaDeMesaAvanzaHastaEntregadaSeMuestraSeOcultaYSeLimpia() {
        val id = ServidorNorrorix.enviarMesaACocina(2, 4 to 2.0).single()
        entrarComoAdmin()
        abrirRuta("comandas_digitales")
        app.esperar { hay("Mesa 2") && hay(renglon) }

        tocar(renglon)
        app.esperar { hay("En preparación (1)") && !hay(renglon) && ServidorNorrorix.estadosDeComanda(id) == listOf("preparacion") }
        // A move's answer that lands after the next move sets the order back a state: each step
        // lets the board's answers land.
        dejarLlegarRespuestas("comandas_digitales")
        chip("En preparación (1)")
        app.esperar { hay(renglon) }
        tocar(renglon)
        app.esperar { hay("Listo (1)") && !hay(renglon) && ServidorNorrorix.estadosDeComanda(id) == listOf("listo") }
        dejarLlegarRespuestas("comandas_digitales")
        chip("Listo (1)")
        app.esperar { hay(renglon) }
        tocar(renglon)
        app.esperar { !hay(renglon) && ServidorNorrorix.estadosDeComanda(id) == listOf("entregado") }

        // Delivered orders show only when asked for.
        tocar(texto(R.string.kds_ver_entregadas))
        app.esperar { hay("Entregado (1)") }
        chip("Entregado (1)")
        app.esperar { hay(renglon) }
        tocar(texto(R.string.kds_ver_entregadas))
        app.esperar { !hay("Entregado (1)") && !hay(renglon) }

        // Shown again, the delivered ones can be cleared off the board.
        tocar(texto(R.string.kds_ver_entregadas))
        app.esperar { hay("Entregado (1)") && hay(texto(R.string.kds_limpiar_entregadas)) }
        tocar(texto(R.string.kds_limpiar_entregadas))
        tocar(texto(R.string.kds_limpiar))
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.kds_limpiada) }
        assertEquals(setOf(id), ServidorNorrorix.comandasArchivadas())
        app.esperar { hay("Entregado (0)") && !hay(renglon) && !hay(texto(R.string.kds_limpiar_entregadas)) }
    }

    @Test
    fun unCambioSobreUnEstadoViejoAvisaYRecargaElTablero() {
        val id = ServidorNorrorix.enviarMesaACocina(2, 4 to 2.0).single()
        entrarComoAdmin()
        abrirRuta("comandas_digitales")
        app.esperar { hay(renglon) }

        // Another device moved the line first; this board still shows it pending.
        ServidorNorrorix.avanzarRenglonEnOtroEquipo(id)
        tocar(renglon)
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.kds_desactualizada) }
        app.esperar { hay("En preparación (1)") && hay("Pendiente (0)") }
        // The stale change was not applied on top of the other device's.
        assertEquals(listOf("preparacion"), ServidorNorrorix.estadosDeComanda(id))
        assertFalse(hay(renglon))
    }

    @Test
    fun unReintentoSinServidorVuelveAMostrarElError() {
        entrarComoAdmin()
        ServidorNorrorix.detener()
        try {
            abrirRuta("comandas_digitales")
            tocar(texto(R.string.comun_reintentar))
            dejarLlegarRespuestas("comandas")
            // Not an empty board: the failed retry shows its error again.
            app.esperar { hay(texto(R.string.comun_reintentar)) }
            assertFalse(hay(texto(R.string.kds_vacio)))
        } finally {
            ServidorNorrorix.iniciar()
        }
    }
}
