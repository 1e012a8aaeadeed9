package com.norrorix.app.feature.registro_negocio

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Puente JS↔Kotlin para el CAPTCHA del registro.
 *
 * El código @JavascriptInterface corre en un hilo de fondo del WebView, así que
 * se postea al hilo principal antes de invocar los callbacks.
 */
internal class PuenteCaptcha(
    private val onToken: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * Callbacks are posted here because JS-bridge calls arrive off the main thread.
     */
    private val enElHiloPrincipal = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onToken(token: String) {
        // Blank tokens are dropped silently, so neither callback fires.
        if (token.isBlank()) return
        enElHiloPrincipal.post { onToken.invoke(token) }
    }

    @JavascriptInterface
    fun onError(codigo: String) {
        enElHiloPrincipal.post { onError.invoke(codigo) }
    }
}
