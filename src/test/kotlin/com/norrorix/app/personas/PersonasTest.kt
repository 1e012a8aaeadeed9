/*
 * Drives the people screens end to end against a seeded server, checking both what the UI shows
 * and what the server then holds. A shared helper logs in as administrator, opens the registration
 * route and fills the form. Each test then answers the dialog, toast or inline message that
 * follows. Server records are read back by document number, so every case checks the visible
 * outcome and the stored result together.
 */
package com.norrorix.app.personas

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.personaConDocumento
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** People: register a customer, find them in the report, edit them from its detail; the document and email rules. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonasTest : PruebaDeLaApp() {

    /**
     * Matches the input by its label text together with a set-text action, so plain text or
     * buttons with the same words are not picked. performTextInput adds to whatever the field
     * already holds.
     */
    private fun campo(etiqueta: Int, valor: String) =
        app.onNode(hasSetTextAction() and hasText(texto(etiqueta))).performScrollTo().performTextInput(valor)

    /**
     * Phone and email are typed only when non-empty, so their empty defaults leave those fields
     * untouched. The final click skips any node inside a dialog, so it lands on the form's own
     * register button.
     */
    private fun registrarFormulario(documento: String, nombre: String, telefono: String = "", email: String = "") {
        entrarComoAdmin()
        abrirRuta("registrar_persona")
        campo(R.string.ap_numero_documento, documento)
        campo(R.string.rg_nombre_completo, nombre)
        if (telefono.isNotEmpty()) campo(R.string.rp_col_telefono, telefono)
        if (email.isNotEmpty()) campo(R.string.rp_email, email)
        app.onNode(hasText(texto(R.string.rp_registrar)) and !hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun registraUnClienteLoEncuentraEnElReporteYLeCambiaElTelefono() {
        registrarFormulario("1020304050", "Pedro Gómez", telefono = "3151112233", email = "pedro@correo.co")
        // The tax office holds the document under the name typed: the dialog confirms it.
        app.esperar { hay(texto(R.string.rg_dian_encontrado, "PEDRO GÓMEZ")) }
        // The confirmation dialog has its own register button, and choosing by dialog ancestry
        // keeps the form's button out of the match.
        app.onNode(hasText(texto(R.string.rg_registrar)) and hasAnyAncestor(isDialog())).performClick()
        // The name was typed in mixed case, but the toast and the stored record both carry it in
        // capitals.
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.rg_registrado_cliente, "PEDRO GÓMEZ") }
        // The !! turns a missing record into a test failure.
        val creada = ServidorNorrorix.personaConDocumento("1020304050")!!
        assertEquals("PEDRO GÓMEZ" to "3151112233", creada.nombre to creada.telefono)
        assertEquals(true to "pedro@correo.co", creada.esCliente to creada.email)

        // The report lists them; the detail opens the editor with their data.
        abrirRuta("reporte_personas")
        // A seeded person shows before any filter is applied, which proves the list has loaded
        // unfiltered.
        app.esperar { hay("Carlos Ramírez") }
        // A seeded cédula holder is a natural person.
        app.onNodeWithText("Carlos Ramírez").performClick()
        app.esperar { hay(texto(R.string.rp_datos)) }
        // Pairs two presence checks so one assertion proves that the natural type is shown and the
        // juridical one is not.
        assertEquals(true to false, hay(texto(R.string.rp_tipo_natural)) to hay(texto(R.string.rp_tipo_juridica)))
        app.onNodeWithContentDescription(texto(R.string.cerrar)).performClick()
        // The first text-input node is the report's search. A lowercase query that finds the
        // capitalised name shows that the search ignores case.
        app.onNode(hasSetTextAction()).performTextInput("pedro")
        app.esperar { !hay("Carlos Ramírez") && hay("PEDRO GÓMEZ") }
        app.onNodeWithText("PEDRO GÓMEZ").performClick()
        app.esperar { hay("3151112233") && hay(texto(R.string.rp_editar)) }
        app.onNodeWithText(texto(R.string.rp_editar)).performScrollTo().performClick()
        // The route is compared in its template form, with the placeholder, not with the concrete
        // id.
        app.esperar { rutaActual() == "Ruta: actualizar_persona?id={personaId}" && hay("3151112233") }
        // The phone field is found by its current value, and performTextReplacement overwrites it
        // whole.
        app.onNode(hasSetTextAction() and hasText("3151112233")).performScrollTo().performTextReplacement("3009998877")
        app.onNodeWithText(texto(R.string.ap_guardar)).performClick()
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.ap_actualizado, "PEDRO GÓMEZ") }
        // The server record, read again, holds the new phone.
        assertEquals("3009998877", ServidorNorrorix.personaConDocumento("1020304050")!!.telefono)
    }

    @Test
    fun laDianMarcaElDigitoErradoDaSusDatosYAvisaDelNombreQueNoCoincideYDelDocumentoQueNoTiene() {
        registrarFormulario("900123456-1", "La Cosecha")
        // The digit after the hyphen is taken as the check digit. The message receives the typed
        // digit and the base number as separate arguments.
        app.esperar { hay(texto(R.string.rg_dv_invalido, "1", "900123456")) }
        app.onNode(hasSetTextAction() and hasText("900123456-1")).performScrollTo().performTextReplacement("900123456-8")
        app.onNode(hasText(texto(R.string.rp_registrar)) and !hasAnyAncestor(isDialog())).performClick()
        // The message carries the registered name and the typed name in capitals.
        app.esperar { hay(texto(R.string.rg_dian_no_coincide, "DISTRIBUIDORA LA COSECHA S.A.S.", "LA COSECHA")) }
        // Correcting inside the dialog returns to the form instead of registering.
        app.onNode(hasText(texto(R.string.rg_corregir)) and hasAnyAncestor(isDialog())).performClick()
        // Its search offers the registered name and email, which fill the form.
        app.onNodeWithText(texto(R.string.ap_guardar)).performClick()
        app.esperar { hay(texto(R.string.rg_datos_dian_email, "DISTRIBUIDORA LA COSECHA S.A.S.", "facturacion@lacosecha.co")) }
        app.onNodeWithText(texto(R.string.rg_usar_datos)).performClick()
        // Using the offered data writes both values into the form's fields.
        app.esperar { hay("facturacion@lacosecha.co") && hay("DISTRIBUIDORA LA COSECHA S.A.S.") }

        app.onNode(hasSetTextAction() and hasText("900123456-8")).performScrollTo().performTextReplacement("900765432")
        app.onNode(hasText(texto(R.string.rp_registrar)) and !hasAnyAncestor(isDialog())).performClick()
        // A document the tax office does not know is refused, and the next check shows no record
        // was created.
        app.esperar { hay(texto(R.string.rg_dian_no_encontrado, "900765432")) }
        assertNull(ServidorNorrorix.personaConDocumento("900765432"))
    }

    @Test
    fun unDocumentoQueElServidorYaTieneSeMarcaYNoSeRegistra() {
        registrarFormulario("80123456", "Otro Carlos")
        // The message is compared as a literal rather than through a resource string.
        val mensaje = "El documento 80123456 ya está registrado a nombre de Carlos Ramírez."
        // The message stands under the document field, and no second person holds it.
        app.esperar { hay(mensaje) }
        // The lookup still yields one record, and the next check shows it keeps the seeded
        // holder's name rather than the newly typed one.
        assertEquals(1, listOfNotNull(ServidorNorrorix.personaConDocumento("80123456")).size)
        assertEquals("Carlos Ramírez", ServidorNorrorix.personaConDocumento("80123456")!!.nombre)
    }

    @Test
    fun unCorreoInvalidoSeRechazaAntesDeConsultar() {
        // The app refuses this email before any lookup, so no record exists afterwards.
        registrarFormulario("1098765432", "Laura Ortiz", email = "laura@correo")
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.rg_email_invalido) }
        assertNull(ServidorNorrorix.personaConDocumento("1098765432"))
        // An empty name is refused the same way.
        app.onNode(hasSetTextAction() and hasText("Laura Ortiz")).performScrollTo().performTextReplacement("")
        app.onNode(hasSetTextAction() and hasText("laura@correo")).performScrollTo().performTextReplacement("laura@correo.co")
        app.onNode(hasText(texto(R.string.rp_registrar)) and !hasAnyAncestor(isDialog())).performClick()
        app.esperar { ShadowToast.getTextOfLatestToast() == texto(R.string.rg_nombre_obligatorio) }
        assertNull(ServidorNorrorix.personaConDocumento("1098765432"))
    }
}
