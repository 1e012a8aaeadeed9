/*
 * Launches MainActivity while the test server is stopped and checks that the start screen reports
 * no connection. It then starts the server again and checks that tapping retry reaches the login
 * form.
 */
package com.norrorix.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norrorix.stubs.ServidorNorrorix
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SinConexionTest : PruebaConServidor() {
    /**
     * The rule is an empty compose rule because this test launches the activity itself through
     * ActivityScenario, after stopping the server.
     */
    @get:Rule(order = 1)
    val app = createEmptyComposeRule()

    private val contexto = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun esperarTexto(valor: String) =
        app.esperar { app.onAllNodes(hasText(valor)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sinServidorMuestraSinConexionYReintentarRecupera() {
        ServidorNorrorix.detener()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                esperarTexto(contexto.getString(R.string.arranque_sin_conexion_detalle))
                ServidorNorrorix.iniciar()
                app.onNodeWithText(contexto.getString(R.string.comun_reintentar)).performClick()
                esperarTexto(contexto.getString(R.string.login_negocio_titulo))
            }
        } finally {
            // The server is started again even when an assertion fails, so later tests in the same
            // JVM find it running.
            ServidorNorrorix.iniciar()
        }
    }
}
