package com.norrorix.app.core.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import com.norrorix.app.core.network.PushApi
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/**
 * Avisos de pedidos de domicilio con la app cerrada.
 *
 * Es de mejor esfuerzo: si este build de la app no trae Firebase configurado, se avisa por logcat
 * y se sigue en silencio, sin registrar el aparato.
 */
object PushNotificaciones {
    private const val TAG = "PushNotificaciones"

    /** Canal de notificación con la importancia alta, para que el aviso suene y aparezca solo. */
    const val CANAL_PEDIDOS = "domicilios_pedidos"

    /**
     * Read and written from coroutines that may run on different threads; volatile keeps the
     * latest value visible to all of them.
     */
    @Volatile
    private var yaRegistrado = false

    /**
     * `true` si Firebase está inicializado en este build. Sin esto no hay avisos con la app
     * cerrada.
     */
    private fun disponible(): Boolean = try {
        // Throws IllegalStateException when no default Firebase app was initialized.
        FirebaseApp.getInstance()
        true
    } catch (e: IllegalStateException) {
        Log.w(TAG, "Firebase no esta configurado en este build: no habra avisos con la app cerrada")
        false
    }

    /** Crea el canal del aviso. */
    fun crearCanal(contexto: Context) {
        val gestor = ContextCompat.getSystemService(contexto, NotificationManager::class.java)
            ?: return
        val canal = NotificationChannel(
            CANAL_PEDIDOS,
            "Pedidos por la carta",
            NotificationManager.IMPORTANCE_HIGH,
        )
        canal.description = "Avisa cuando un cliente hace un pedido de domicilio desde la carta digital."
        canal.enableVibration(true)
        // Re-creating a channel with an existing id keeps the importance the user may have
        // changed.
        gestor.createNotificationChannel(canal)
    }

    /**
     * Registra este aparato para recibir los avisos de pedidos nuevos. Si ya se registró en esta
     * ejecución, no repite el trabajo a menos que [forzar] sea `true`.
     */
    suspend fun registrarAparato(forzar: Boolean = false) {
        if (!disponible()) return
        if (yaRegistrado && !forzar) return
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            PushApi.suscribir(token)
            // Set only after the server accepts the token, so a failed attempt is retried on the
            // next call.
            yaRegistrado = true
            Log.i(TAG, "Aparato registrado para recibir avisos de pedidos")
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo registrar el aparato para notificaciones", e)
        }
    }

    /**
     * Da de baja el aparato para que deje de recibir avisos.
     */
    suspend fun olvidarAparato() {
        // Cleared first, even if Firebase is missing or the unsubscribe fails, so the next
        // registration always subscribes again.
        yaRegistrado = false
        if (!disponible()) return
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            PushApi.anular(token)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo dar de baja el aparato al cerrar sesion", e)
        }
    }
}
