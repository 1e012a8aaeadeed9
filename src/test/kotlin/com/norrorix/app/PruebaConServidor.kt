package com.norrorix.app

import android.os.Looper
import com.norrorix.app.core.network.EscuchaDeEventos
import com.norrorix.stubs.ServidorNorrorix
import java.time.Duration
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that run the app against the stand-in server: the server starts before the
 * app reads its address (once per JVM), and each test gets the server's fresh demo state, so no
 * session or data of one test reaches another.
 */
abstract class PruebaConServidor {
    @get:Rule(order = 0)
    val estadoFresco = object : ExternalResource() {
        override fun before() {
            ServidorNorrorix.reiniciar()
            // Robolectric drops the main looper's pending messages between tests, which can leave
            // the app's event loop (a coroutine on the main thread) suspended for good: each test
            // starts it afresh, as a new process would.
            EscuchaDeEventos.olvidar()
        }
    }

    /**
     * Waits for [condicion] while the app's time passes: composition effects run on the test's
     * clock, which waitUntil advances, while view models pause with delay() on the main looper,
     * which Robolectric only advances when told; requests run on other threads.
     */
    protected fun ComposeTestRule.esperar(ms: Long = 20_000, condicion: () -> Boolean) =
        waitUntil(ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            condicion()
        }

    companion object {
        @JvmStatic
        @BeforeClass
        fun iniciarServidor() {
            ServidorNorrorix.iniciar()
        }
    }
}
