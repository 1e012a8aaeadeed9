package com.norrorix.app.core.network

import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object FiushHttpClient {

    // URL base de NorroRix; la propiedad norrorix.base_url la apunta a otro servidor
    // (el de pruebas en stubs/).
    val BASE_URL: String = System.getProperty("norrorix.base_url") ?: "https://app.norrorix.com"

    private lateinit var cookieJar: PersistentCookieJar

    // Identificador único de esta instancia de la app. Se manda en la
    // cabecera X-Client-Id. Persiste durante la vida del proceso.
    val idDeEsteCliente: String = UUID.randomUUID().toString()

    private const val CABECERA_CLIENTE = "X-Client-Id"
    private const val USER_AGENT = "NorroRix-Android/1.0 (Android; Mobile)"

    // Debe llamarse antes de cualquier request
    fun inicializar(context: Context) {
        // Later calls keep the first jar, so repeated initialisation is harmless.
        if (::cookieJar.isInitialized) return
        // The application context is kept so the jar does not hold an Activity.
        cookieJar = PersistentCookieJar(context.applicationContext)
    }

    /**
     * Punto único donde se arma el OkHttpClient: la cookie de sesión, las
     * cabeceras comunes (cliente, userAgent) y la anotación del reloj del
     * servidor viven en un solo lugar. Los demás clientes derivan de este.
     */
    private val cliente: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor { chain ->
                val requestMejorado = chain.request().newBuilder()
                    .header(CABECERA_CLIENTE, idDeEsteCliente)
                    .header("User-Agent", USER_AGENT)
                    .build()
                // If proceed throws, no clock sample is taken and the error propagates.
                val response = chain.proceed(requestMejorado)
                // The Date header has one-second precision; responses without it leave the server
                // clock untouched.
                response.headers.getDate("Date")?.let { RelojServidor.anotar(it.time) }
                response
            }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // Cliente dedicado para las conexiones largas de eventos: un readTimeout
    // más alto evita que la conexión se corte cuando pasan muchos segundos
    // entre un evento y el siguiente.
    private val clienteEventos: OkHttpClient by lazy {
        // newBuilder shares the interceptor, cookie jar and connection pool with cliente.
        cliente.newBuilder()
            .readTimeout(40, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Cliente dedicado para operaciones que NO deben repetirse
     * automáticamente. Si OkHttp reintenta una request que ya se guardó en el
     * servidor y solo se cayó la línea después, se podría duplicar la
     * operación. Apagando los reintentos, una falla en medio siempre falla en
     * voz alta en vez de duplicarse en silencio.
     */
    private val clienteSinReintentos: OkHttpClient by lazy {
        cliente.newBuilder()
            .retryOnConnectionFailure(false)
            .build()
    }

    fun obtenerCliente(): OkHttpClient = cliente

    fun obtenerClienteEventos(): OkHttpClient = clienteEventos

    fun obtenerClienteSinReintentos(): OkHttpClient = clienteSinReintentos

    fun urlCompleta(path: String) = "$BASE_URL$path"

    /**
     * Borra del disco la cookie de sesión guardada en el JAR de cookies,
     * si el JAR ya fue inicializado.
     */
    fun cerrarSesionLocal() {
        if (::cookieJar.isInitialized) {
            cookieJar.limpiar()
        }
    }
}
