package com.norrorix.app.cierres_automaticos

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Automatic closings. The list comes from GET /api/entregas/cierres, the deliveries area's endpoint
 * of the stand-in, so here only the screen and its default range (the last week) are checked.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CierresAutomaticosTest : PruebaDeLaApp() {
    @Test
    fun laPantallaAbreConLaUltimaSemana() {
        entrarComoAdmin()
        abrirRuta("cierres_automaticos")
        val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        app.esperar {
            hay(texto(R.string.cie_titulo)) && hay(LocalDate.now().minusDays(7).format(formato)) && hay(LocalDate.now().format(formato))
        }
    }
}
