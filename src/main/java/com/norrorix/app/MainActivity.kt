package com.norrorix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.navigation.FiushRutas

class MainActivity : ComponentActivity() {

    // Ruta interna pendiente al abrir la app desde un aviso. Se consume tras aplicarla.
    // Un `var` para que onNewIntent pueda sobrescribirla si la actividad ya estaba viva.
    private var destinoAlAbrir by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate.
        val splash = installSplashScreen()
        // Quita el splash sin animacion de salida.
        splash.setOnExitAnimationListener { pantalla -> pantalla.remove() }
        super.onCreate(savedInstanceState)
        // An explicit route extra wins; the intent is read as an order notice only when that extra
        // is absent.
        destinoAlAbrir = intent?.getStringExtra(EXTRA_DESTINO_AL_ABRIR)
            ?: anotarPedidoDelIntent(intent)
        setContent {
            NorrorixApp(
                destinoAlAbrir = destinoAlAbrir,
                alAplicarDestino = { destinoAlAbrir = null },
            )
        }
    }

    // Si la actividad ya estaba abierta, el intent del aviso llega aqui en vez de
    // recrearla. Tomamos el destino del nuevo intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this notice instead of the launching one.
        setIntent(intent)
        destinoAlAbrir = intent.getStringExtra(EXTRA_DESTINO_AL_ABRIR)
            ?: anotarPedidoDelIntent(intent)
    }

    // Si el intent trae un aviso con `tipo=pedido_carta_recibido`, entrega sus datos a
    // PedidosDeLaCarta y devuelve la ruta a abrir (detalle del domicilio o la lista).
    private fun anotarPedidoDelIntent(intent: Intent?): String? {
        val extras = intent?.extras ?: return null
        if (extras.getString("tipo") != TIPO_PEDIDO_CARTA) return null

        // Only string-valued extras are kept; extras of other types are dropped.
        val datos = extras.keySet()
            .mapNotNull { clave -> extras.getString(clave)?.let { valor -> clave to valor } }
            .toMap()
        PedidosDeLaCarta.recibirPush(datos)
        val domicilioId = datos["domicilio_id"]?.toIntOrNull()
        // A missing or non-numeric domicilio_id opens the list route instead of the detail.
        return domicilioId?.let { FiushRutas.detalleDomicilio(it) } ?: "domicilios"
    }

    companion object {
        // Extra con la ruta interna que se abre al iniciar la actividad.
        const val EXTRA_DESTINO_AL_ABRIR = "destino_al_abrir"
        private const val TIPO_PEDIDO_CARTA = "pedido_carta_recibido"
    }
}
