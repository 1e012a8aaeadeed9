package com.norrorix.app.cierres_automaticos

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Automatic closings. The list comes from GET /api/entregas/cierres and the photo from
 * GET /api/entregas/{id}/evidencia, the deliveries area of the stand-in, which holds yesterday's
 * delivery #41 closed by its courier (19:52 on the way, 20:15 closed, with a photo and a note).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CierresAutomaticosTest : PruebaDeLaApp() {
    @Test
    fun laUltimaSemanaMuestraElCierreDeAyerYSuDetalleConMotivoMinutosYFoto() {
        entrarComoAdmin()
        abrirRuta("cierres_automaticos")
        val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        // The stand-in writes its times in its own zone, and the screen shows them as written.
        val ayer = LocalDate.now(ServidorNorrorix.ZONA).minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yy"))
        app.esperar {
            hay(texto(R.string.cie_titulo)) && hay(LocalDate.now().minusDays(7).format(formato)) && hay(LocalDate.now().format(formato)) &&
                hay(ayer) && hay(" 20:15") && hay("Carlos Ramírez") && hay(Moneda.formatear(52000.0))
        }

        app.onNodeWithText("Carlos Ramírez").performClick()
        app.esperar {
            hay(texto(R.string.cie_pedido_titulo, 41)) && hay(texto(R.string.cie_motivo_sin_confirmacion)) &&
                hay(texto(R.string.cie_minutos, 23L)) && hay("Restaurante Demo") && hay("Jhon Ríos") && hay("ABC12D") &&
                hay(texto(R.string.cie_nota_domiciliario, "Recibió el portero")) &&
                app.onAllNodes(hasContentDescription(texto(R.string.cie_foto_entrega))).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
