package com.norrorix.app.cotizaciones

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.cotizacionesGuardadas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The quotes list: the seeded quote with its total, accepting it, sharing its PDF. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CotizacionesTest : PruebaDeLaApp() {

    @Test
    fun laListaMuestraLaCotizacionSeAceptaYSeCompartePdf() {
        entrarComoAdmin()
        abrirRuta("cotizaciones")
        // 20 × 28.000 + 20 × 6.000 − 34.000 of discount.
        app.esperar { hay("COT-0001", substring = true) && hay("646.000", substring = true) }
        app.onNodeWithText("COT-0001", substring = true).performClick()
        app.esperar { hay(texto(R.string.cot_aceptar)) && hay("Bandeja paisa") }

        app.onNodeWithText(texto(R.string.cot_aceptar)).performClick()
        app.esperar { ServidorNorrorix.cotizacionesGuardadas().single().estado == "aceptada" && !hay(texto(R.string.cot_aceptar)) }

        app.onNodeWithText(texto(R.string.cot_ver_pdf)).performScrollTo().performClick()
        val aplicacion = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Other activities the app started (the permission request) are passed over.
        var abierto: Intent? = null
        app.esperar {
            abierto = generateSequence { shadowOf(aplicacion).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            abierto != null
        }
        val enviado = abierto!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", enviado.type)
        val pdfs = File(aplicacion.cacheDir, "pdfs").listFiles().orEmpty()
        assertTrue(pdfs.any { it.name.endsWith(".pdf") && it.length() > 0 })
    }
}
