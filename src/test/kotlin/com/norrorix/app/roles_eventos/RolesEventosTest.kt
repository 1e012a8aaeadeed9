package com.norrorix.app.roles_eventos

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.CATALOGO_EVENTOS
import com.norrorix.stubs.EventoRol
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.cuantosRoles
import com.norrorix.stubs.eventosDeUsuario
import com.norrorix.stubs.eventosDelRol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Roles and events: a new role and its events (with their prerequisites), a person's exceptions (also over a cycle of events), a nameless role. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class RolesEventosTest : PruebaDeLaApp() {
    /**
     * Scrolls the node into view first, since events further down a long list are not on screen
     * yet.
     */
    private fun tocar(texto: String) = app.onNodeWithText(texto).performScrollTo().performClick()

    /**
     * Each wait holds the next step back: the list must show Cajero and the notice, and the notice
     * must be gone before later taps, or they would land behind it.
     */
    private fun abrirRoles() {
        entrarComoAdmin()
        abrirRuta("roles_eventos")
        app.esperar { hay("Cajero") && hay(texto(R.string.re_migracion_titulo)) }
        // The migration notice shows once.
        app.onNodeWithText(texto(R.string.comun_entendido)).performClick()
        app.esperar { !hay(texto(R.string.re_migracion_titulo)) }
    }

    /** The people tab, with cajero's exceptions open. */
    private fun abrirExcepcionesDelCajero() {
        abrirRoles()
        app.onNodeWithText(texto(R.string.re_tab_personas)).performClick()
        app.esperar { hay("cajero") }
        app.onNodeWithText("cajero").performClick()
        app.esperar { hay(texto(R.string.re_restablecer_rol)) }
    }

    /**
     * Waits until the latest toast equals the string formatted with these arguments; an earlier
     * toast with other text does not satisfy it.
     */
    private fun toast(id: Int, vararg args: Any) = app.esperar { ShadowToast.getTextOfLatestToast() == texto(id, *args) }

    @Test
    fun unRolNuevoConDosEventosTraeSuPrerrequisitoSeGuardaYSeReabre() {
        abrirRoles()
        escribir(texto(R.string.re_nombre_rol), "Mesero")
        app.onNodeWithText(texto(R.string.re_crear_rol)).performClick()
        toast(R.string.re_rol_creado, "Mesero")
        // The new role's editor opens by itself; "Registrar gastos" needs "Ver gastos".
        app.esperar { hay(texto(R.string.re_se_guarda_como, "mesero")) }
        tocar("Registrar gastos")
        tocar("Cobrar mesas")
        // Two events tapped give three selected, because the prerequisite of Registrar gastos was
        // added with it.
        app.esperar { hay(texto(R.string.re_n_de_total, 3, 39)) }
        tocar(texto(R.string.guardar))
        toast(R.string.re_rol_guardado, "Mesero")
        // assertEquals on lists checks order too: the prerequisite comes before the event that
        // needs it, then Cobrar mesas.
        assertEquals(listOf("gastos_ver", "gastos_registrar", "mesas_cobrar"), ServidorNorrorix.eventosDelRol("Mesero"))

        // The editor closes after saving; reopening the role must load the same three events back.
        app.esperar { !hay(texto(R.string.re_se_guarda_como, "mesero")) }
        app.onNodeWithText("Mesero").performClick()
        app.esperar { hay(texto(R.string.re_se_guarda_como, "mesero")) && hay(texto(R.string.re_n_de_total, 3, 39)) }
    }

    @Test
    fun unaExcepcionDaUnEventoAUnaPersonaYRestablecerLaQuita() {
        abrirExcepcionesDelCajero()

        // "Gestionar cotizaciones" needs "Ver cotizaciones": both are added to this person only.
        tocar("Gestionar cotizaciones")
        app.esperar { hay(texto(R.string.re_agregado)) }
        app.esperar { ServidorNorrorix.eventosDeUsuario("cajero").containsAll(listOf("cotizaciones_ver", "cotizaciones_gestionar")) }
        // The exception touches the person only: the Cajero role still has no event starting with
        // cotizaciones.
        assertEquals(null, ServidorNorrorix.eventosDelRol("Cajero")!!.firstOrNull { it.startsWith("cotizaciones") })

        app.onNodeWithText(texto(R.string.re_restablecer_rol)).performScrollTo().performClick()
        toast(R.string.re_excepciones_quitadas, "cajero")
        app.esperar { !ServidorNorrorix.eventosDeUsuario("cajero").contains("cotizaciones_ver") }
        // After the reset the person holds exactly the role's events, compared as sets so that
        // order does not matter.
        assertEquals(ServidorNorrorix.eventosDelRol("Cajero")!!.toSet(), ServidorNorrorix.eventosDeUsuario("cajero").toSet())
    }

    @Test
    fun unaExcepcionEnUnCicloDeEventosSeDaYSeQuita() {
        // Each of the two events needs the other: giving one gives both, and taking one takes both.
        val catalogo = CATALOGO_EVENTOS
        // CATALOGO_EVENTOS is a shared var, so it is swapped before the screen opens and restored
        // in the finally block, which keeps later tests on the original list even if this one
        // fails.
        CATALOGO_EVENTOS =
            catalogo + EventoRol("ciclo_a", "Evento A", "Ciclo", "ciclo_b") + EventoRol("ciclo_b", "Evento B", "Ciclo", "ciclo_a")
        try {
            abrirExcepcionesDelCajero()
            tocar("Evento A")
            app.esperar { ServidorNorrorix.eventosDeUsuario("cajero").containsAll(listOf("ciclo_a", "ciclo_b")) }
            // A second tap on the same event takes it away, and its partner must go with it.
            tocar("Evento A")
            app.esperar { ServidorNorrorix.eventosDeUsuario("cajero").none { it.startsWith("ciclo") } }
        } finally {
            CATALOGO_EVENTOS = catalogo
        }
    }

    @Test
    fun unRolSinNombreNoSeCreaNiSeGuarda() {
        abrirRoles()
        app.onNodeWithText(texto(R.string.re_crear_rol)).performClick()
        toast(R.string.re_falta_nombre)
        // The role count stays at two, so nothing was created.
        assertEquals(2, ServidorNorrorix.cuantosRoles())

        app.onNodeWithText("Cajero").performClick()
        app.esperar { hay(texto(R.string.re_se_guarda_como, "cajero")) }
        // The name field is found as the editable node holding Cajero and is emptied before
        // saving.
        app.onNode(hasSetTextAction() and hasText("Cajero")).performTextClearance()
        tocar(texto(R.string.guardar))
        toast(R.string.re_nombre_vacio)
        // The role is still found under its old name, so the empty name was not saved.
        assertTrue(ServidorNorrorix.eventosDelRol("Cajero") != null)
    }
}
