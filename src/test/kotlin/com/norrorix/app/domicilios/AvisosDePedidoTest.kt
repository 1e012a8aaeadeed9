/*
 * Tests incoming order notices. A RemoteMessage is built and handed to FiushMessagingService, then
 * the test reads the tray through NotificationManager and the order list in PedidosDeLaCarta. A
 * second push for the same domicilio_id removes that notification and moves the order to COCINA.
 * Tapping a notice is simulated by calling the activity's onNewIntent with the notice's extras;
 * that call leads to the delivery's detail, or to the list when the id is not a number.
 * PedidosDeLaCarta keeps its state between tests, so it is cleared before each one.
 */
package com.norrorix.app.domicilios

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.norrorix.app.PruebaDeLaApp
import com.norrorix.app.core.avisos.EstadoPedido
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.core.push.FiushMessagingService
import com.norrorix.stubs.ServidorNorrorix
import com.norrorix.stubs.domicilioEnCocina
import com.norrorix.stubs.domicilios
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Order notices: a push message reaches the service, shows a notification and opens the order. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvisosDePedidoTest : PruebaDeLaApp() {

    @Before
    fun sinAvisosDeOtraPrueba() {
        // Clearing it lets the single() checks below see only this test's order.
        app.runOnUiThread { PedidosDeLaCarta.limpiar() }
    }

    /** The push host hands the service a message, as Firebase would. */
    private fun recibirPush(vararg datos: Pair<String, String>) {
        // setupService builds and creates a fresh service instance on every push.
        val servicio = Robolectric.setupService(FiushMessagingService::class.java)
        // The builder requires a recipient; the service reads only the data map.
        servicio.onMessageReceived(RemoteMessage.Builder("norrorix@fcm").setData(mapOf(*datos)).build())
    }

    /**
     * getSystemService can return null, hence the !!.
     */
    private fun notificaciones() =
        ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

    @Test
    fun unPedidoNuevoAvisaYUnoResueltoBorraSuAviso() {
        // Grants the runtime permission that posting a notification needs on newer API levels.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        recibirPush(
            "tipo" to "pedido_carta_recibido", "domicilio_id" to "7", "numero" to "12",
            "cliente_nombre" to "Laura Gómez", "total" to "45000",
        )
        // single() asserts exactly one notification, tagged from domicilio_id 7.
        val aviso = notificaciones().single()
        assertEquals("domicilio-7", aviso.tag)
        assertEquals("Nuevo pedido por la carta", aviso.notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Laura Gómez", aviso.notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("domicilios_pedidos", aviso.notification.channelId)
        // The same push also adds the order to PedidosDeLaCarta, with numero 12 parsed from the
        // "12" string.
        val pedido = PedidosDeLaCarta.pedidos.value.single()
        assertEquals(12, pedido.numero)
        assertEquals(EstadoPedido.PENDIENTE, pedido.estado)

        // Resolved elsewhere: its notification leaves the tray and the order goes to the kitchen.
        recibirPush("tipo" to "pedido_resuelto", "domicilio_id" to "7", "etiqueta" to "domicilio-7")
        // The resolve push's etiqueta matches the posted tag, so the tray is now empty.
        assertTrue(notificaciones().isEmpty())
        // The existing entry changes state; no second order is added.
        assertEquals(EstadoPedido.COCINA, PedidosDeLaCarta.pedidos.value.single().estado)
    }

    /**
     * Opens MainActivity on a new intent, as tapping the order's notification does; it copies the
     * launching intent, which the test rule follows to close the activity.
     */
    private fun abrirConAviso(domicilioId: String) {
        val intent = Intent(app.activity.intent)
            .putExtra("tipo", "pedido_carta_recibido")
            .putExtra("domicilio_id", domicilioId)
            .putExtra("cliente_nombre", "Ana Torres")
        app.runOnUiThread {
            // onNewIntent is protected, so it is called through reflection, and on the UI thread
            // where activity callbacks run.
            ReflectionHelpers.callInstanceMethod<Unit>(app.activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        }
    }

    @Test
    fun elAvisoDeUnPedidoAbreSuDetalleYSinIdLaLista() {
        // Seeds a delivery already in the kitchen and returns its id.
        val id = ServidorNorrorix.domicilioEnCocina("Ana Torres", articuloId = 4)
        entrarComoAdmin()
        abrirConAviso(id.toString())
        app.esperar { rutaActual()?.startsWith("Ruta: detalle_domicilio") == true && hay("Domicilio #${ServidorNorrorix.domicilios().single().numero}") }
        // Opening from the notice also records the order in PedidosDeLaCarta under the same id.
        assertEquals(id, PedidosDeLaCarta.pedidos.value.single().id)

        // An id that is not a number falls back to the deliveries list.
        abrirConAviso("no-es-un-numero")
        app.esperar { rutaActual() == "Ruta: domicilios" }
    }
}
