package com.norrorix.app.turnos_caja

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.turnoCajaJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Cash shifts: open, float and withdrawal, close declaring the counted cash. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TurnosCajaTest : PruebaDeLaApp() {
    private fun tocar(texto: String) = app.onNodeWithText(texto).performScrollTo().performClick()

    @Test
    fun abrirSumarBaseRetirarYCerrarMuestraLaDiferenciaYElTurnoCerrado() {
        entrarComoAdmin()
        abrirRuta("turnos_caja")
        app.esperar { hay(texto(R.string.turnos_abrir)) }
        escribir(texto(R.string.turnos_saldo_inicial), "100000")
        app.onNodeWithText(texto(R.string.turnos_abrir)).performScrollTo().performClick()
        // The new shift (#2: yesterday's is #1) opens in its modal.
        app.esperar { ServidorNorrorix.turnoCajaJson(2) != null && (hay(texto(R.string.turnos_sumar_base)) || hay(texto(R.string.turnos_ver))) }
        if (!hay(texto(R.string.turnos_sumar_base))) tocar(texto(R.string.turnos_ver))
        app.esperar { hay(texto(R.string.turnos_sumar_base)) }

        tocar(texto(R.string.turnos_sumar_base))
        escribir(texto(R.string.turnos_monto), "20000")
        tocar(texto(R.string.turnos_registrar))
        app.esperar { ServidorNorrorix.turnoCajaJson(2)!!.getJSONObject("resumen").getDouble("base") == 120000.0 }
        tocar(texto(R.string.turnos_retiro))
        escribir(texto(R.string.turnos_monto), "5000")
        escribir(texto(R.string.turnos_motivo), "Cambio para el banco")
        tocar(texto(R.string.turnos_registrar))
        app.esperar { ServidorNorrorix.turnoCajaJson(2)!!.getJSONObject("resumen").getDouble("retiros") == 5000.0 }

        // System cash: 100000 + 20000 − 5000 = 115000; counted 110000.
        escribir(texto(R.string.turnos_efectivo_contado), "110000")
        // The difference shows on screen before the close: 110000 − 115000 = −5000.
        app.esperar { hay(Moneda.formatear(-5000.0)) }
        tocar(texto(R.string.turnos_cerrar_turno))
        app.esperar { hay(texto(R.string.turnos_no_imprimir)) }
        app.onNodeWithText(texto(R.string.turnos_no_imprimir)).performClick()

        app.esperar { hay(texto(R.string.turnos_pestana, 2)) && hay(texto(R.string.turnos_nuevo)) }
        val cerrado = ServidorNorrorix.turnoCajaJson(2)!!
        assertTrue(!cerrado.isNull("cerradoEn"))
        assertEquals(115000.0, cerrado.getDouble("totalSistema"), 0.001)
        assertEquals(-5000.0, cerrado.getDouble("diferencia"), 0.001)
        assertEquals(110000.0, cerrado.getJSONArray("declarado").getJSONObject(0).getDouble("monto"), 0.001)

        // The closed shift's tab shows its totals.
        tocar(texto(R.string.turnos_pestana, 2))
        app.esperar { hay(texto(R.string.turnos_reimprimir)) && hay(Moneda.formatear(110000.0)) }
    }

    @Test
    fun cerrarSinEfectivoContadoSeAvisaYUnMontoNoNumericoOUnRetiroSinMotivoNoSeRegistran() {
        ServidorNorrorix.abrirTurno()
        entrarComoAdmin()
        abrirRuta("turnos_caja")
        app.esperar { hay(texto(R.string.turnos_ver)) }
        tocar(texto(R.string.turnos_ver))
        app.esperar { hay(texto(R.string.turnos_sumar_base)) }

        // Closing without the counted cash asks for it.
        tocar(texto(R.string.turnos_cerrar_turno))
        app.esperar { hay(texto(R.string.turnos_falta_declarado)) }
        assertTrue(ServidorNorrorix.turnoCajaJson(2)!!.isNull("cerradoEn"))

        tocar(texto(R.string.turnos_sumar_base))
        tocar(texto(R.string.turnos_registrar))
        escribir(texto(R.string.turnos_monto), "abc")
        tocar(texto(R.string.turnos_registrar))
        app.esperar { hay(texto(R.string.turnos_registrar)) }
        // The form stays open and the stand-in holds no movement.
        assertEquals(0, ServidorNorrorix.turnoCajaJson(2)!!.getJSONObject("resumen").getJSONArray("movimientos").length())

        // A withdrawal without its reason is not sent.
        tocar(texto(R.string.turnos_retiro))
        escribir(texto(R.string.turnos_monto), "5000")
        tocar(texto(R.string.turnos_registrar))
        app.esperar { hay(texto(R.string.turnos_registrar)) }
        assertEquals(0, ServidorNorrorix.turnoCajaJson(2)!!.getJSONObject("resumen").getJSONArray("movimientos").length())
    }
}
