package com.norrorix.app

import android.app.Application
import android.util.Log
import com.norrorix.app.core.avisos.PedidosDeLaCarta
import com.norrorix.app.core.network.FiushHttpClient

class NorrorixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Antes de cualquier uso del cliente HTTP.
        FiushHttpClient.inicializar(this)
        PedidosDeLaCarta.inicializar(this)

        // Captured before replacing so the new handler can delegate to it; if null, only the log
        // line runs.
        val manejadorAnterior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { hilo, error ->
            // android.util.Log directo a logcat, luego se delega al manejador previo
            Log.e("FiushCrash", "Excepcion no capturada", error)
            manejadorAnterior?.uncaughtException(hilo, error)
        }
    }
}
