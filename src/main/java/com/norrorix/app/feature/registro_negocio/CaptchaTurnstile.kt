package com.norrorix.app.feature.registro_negocio

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** Página que carga el widget de Turnstile. */
private const val URL_CAPTCHA = "https://captcha-host.example/captcha.html"

/**
 * Widget de Cloudflare Turnstile mostrado en una WebView.
 *
 * El token llega a [onToken] a través del puente JS de la WebView. Si la página no
 * carga, [onError] recibe un código ("sin_conexion" / "no_disponible").
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CaptchaTurnstile(
    onToken: (String) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Siempre se invocan las versiones más recientes de los callbacks aunque el composable
    // se recomponga, sin obligar a recrear la WebView.
    val currentOnToken by rememberUpdatedState(onToken)
    val currentOnError by rememberUpdatedState(onError)

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            factory = { context ->
                WebView(context).apply {
                    // The widget and the JavaScript bridge both need script to run in the page.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Transparent so the surrounding Compose background shows through the widget.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // Se aceptan cookies de terceros para el widget.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    // The bridge is built once, but its lambdas read the current callbacks when
                    // called. Page script reaches it as FiushCaptcha, so that name must match the
                    // page.
                    addJavascriptInterface(
                        PuenteCaptcha(
                            { token -> currentOnToken(token) },
                            { codigo -> currentOnError(codigo) },
                        ),
                        "FiushCaptcha",
                    )
                    webViewClient = object : WebViewClient() {
                        // Los fallos de carga del marco principal se informan a onError.
                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?,
                        ) {
                            // Failures of subresources are ignored. Only a failure to load the
                            // page itself reports an error.
                            if (request?.isForMainFrame == true) {
                                currentOnError("sin_conexion")
                            }
                        }

                        // An HTTP error status on the page reports no_disponible, separate from
                        // sin_conexion for connection failures.
                        override fun onReceivedHttpError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            respuesta: WebResourceResponse?,
                        ) {
                            if (request?.isForMainFrame == true) {
                                currentOnError("no_disponible")
                            }
                        }
                    }
                    // factory runs once per WebView, so recomposition does not reload the page or
                    // reset the widget.
                    loadUrl(URL_CAPTCHA)
                }
            },
        )
    }
}
