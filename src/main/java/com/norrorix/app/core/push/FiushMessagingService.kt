package com.norrorix.app.core.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.norrorix.app.MainActivity
import com.norrorix.app.R
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.navigation.FiushRutas
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receptor de los avisos nativos (FCM) de los pedidos por la carta.
 *
 * Los pedidos nuevos se guardan en [PedidosDeLaCarta] y se muestran como
 * notificación; los avisos de pedido resuelto borran la notificación de la
 * bandeja.
 */
class FiushMessagingService : FirebaseMessagingService() {

    // Alcance de vida del servicio; SupervisorJob para que un fallo no lo tumbe.
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // FCM rotó el token: re-registramos para que el servidor tenga el nuevo.
        super.onNewToken(token)
        alcance.launch {
            // A failed registration is swallowed so it cannot crash the service's scope.
            runCatching { PushNotificaciones.registrarAparato(true) }
        }
    }

    override fun onMessageReceived(mensaje: RemoteMessage) {
        super.onMessageReceived(mensaje)
        val data = mensaje.data
        val tag = data["etiqueta"]

        // ── PEDIDO RESUELTO ──────────────────────────────────────────────────
        // Avisa a PedidosDeLaCarta y borra su aviso de la bandeja.
        if (data["tipo"] == TIPO_RESUELTO) {
            // A missing or non-numeric domicilio_id is skipped, but the notification is still
            // removed by its tag.
            data["domicilio_id"]?.toIntOrNull()?.let { PedidosDeLaCarta.resolverPorPush(it) }
            tag?.let { borrarPorEtiqueta(it) }
            return
        }

        // ── PEDIDO NUEVO — guarda la señal y AVISA ───────────────────────────
        // Guardamos el pedido ANTES de avisar, para que el tocado del aviso
        // (que puede abrir la app de inmediato) lo encuentre listo.
        PedidosDeLaCarta.recibirPush(data)
        // Data-only messages carry no notification payload, so these fallbacks apply to them.
        val titulo = mensaje.notification?.title ?: "Nuevo pedido por la carta"
        val cuerpo = mensaje.notification?.body
            ?: data["cliente_nombre"] ?: "Toca para ver el pedido"
        // Without an etiqueta the tag becomes "domicilio-<id>", so id 42 gives "domicilio-42". A
        // resolved message can only remove this notification if its etiqueta equals that tag.
        mostrarNotificacion(titulo, cuerpo, tag ?: data["domicilio_id"]?.let { "domicilio-$it" }, data["domicilio_id"]?.toIntOrNull())
    }

    /** Quita de la barra de estado las notificaciones con ese [tag]. */
    private fun borrarPorEtiqueta(tag: String) {
        val gestor = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        try {
            // Matching is by tag only, so every live notification of this app with that tag is
            // cancelled, whatever its id.
            val vivas = gestor.activeNotifications.filter { it.tag == tag }
            vivas.forEach { gestor.cancel(it.tag, it.id) }
            Log.i(TAG, "Aviso resuelto: se borraron ${vivas.size} notificacion(es) de $tag")
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo borrar el aviso $tag", e)
        }
    }

    /** Muestra la notificación visible (canal de pedidos + aviso, con tag por pedido). */
    private fun mostrarNotificacion(titulo: String, cuerpo: String, tag: String?, domicilioId: Int?) {
        PushNotificaciones.crearCanal(applicationContext)
        val contexto = this

        // Al tocar, abrir la app en el detalle del pedido (o en la lista de domicilios).
        val abrir = Intent(contexto, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the intent to
            // onNewIntent instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(
                "destino_al_abrir",
                domicilioId?.let { FiushRutas.detalleDomicilio(it) } ?: "domicilios",
            )
        }
        val piTap = PendingIntent.getActivity(
            contexto,
            tag?.hashCode() ?: 0,  // distinto por pedido → no se mezclan al tocar
            abrir,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val aviso = NotificationCompat.Builder(contexto, "domicilios_pedidos")
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(piTap)
            .build()

        // En Android 13+ hace falta permiso para mostrar; si todavía no lo dieron, no mostramos.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(
                contexto, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // The id comes from the tag hash and a null tag gives id 0. Tagless notifications
        // therefore replace one another, while tagged ones replace only their own pedido's.
        NotificationManagerCompat.from(contexto).notify(tag, tag?.hashCode() ?: 0, aviso)
    }

    private companion object {
        const val TAG = "FiushMessaging"
        // Tipo del aviso de pedido resuelto.
        const val TIPO_RESUELTO = "pedido_resuelto"
    }
}
