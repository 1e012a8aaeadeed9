package com.norrorix.app.core.push

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Prepara las notificaciones del punto de venta:
 *  - Crea el canal.
 *  - Pide permiso de notificaciones si el usuario no lo concedió (Android 13+).
 *  - Registra el dispositivo en el servidor para que le lleguen los avisos nativos.
 */
@Composable
fun AsegurarNotificaciones() {
    val contexto = LocalContext.current

    // Pedir permiso la primera vez (solo tiene sentido en Android 13+).
    val lanzador = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { /* el usuario decidió; sin acción extra */ },
    )

    // Keyed on Unit, this runs once each time the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Below Android 13 there is no POST_NOTIFICATIONS permission to ask for, and notifications
        // are allowed without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val yaOtorgado = ContextCompat.checkSelfPermission(
                contexto, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            // The permission dialog runs without waiting for the user's answer, so the channel and
            // the registration below go ahead whatever the user decides.
            if (!yaOtorgado) lanzador.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Canal + registro del aparato.
        PushNotificaciones.crearCanal(contexto)
        PushNotificaciones.registrarAparato()
    }
}
