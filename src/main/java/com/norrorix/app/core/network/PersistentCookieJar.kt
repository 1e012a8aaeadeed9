/*
 * Keeps OkHttp cookies in a concurrent map keyed by domain, path and name, loads them from
 * SharedPreferences at construction and rewrites the whole stored set after every non-empty
 * response. Requests get only unexpired cookies that match the URL, and limpiar empties both
 * memory and storage.
 */
package com.norrorix.app.core.network

import android.content.Context
import android.content.SharedPreferences

import java.util.concurrent.ConcurrentHashMap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie store en memoria pero persistido a SharedPreferences.
 *
 * Cada vez que llegan cookies nuevas se vuelve a guardar el conjunto completo.
 */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("fiush_cookies", Context.MODE_PRIVATE)
    private val cookies = ConcurrentHashMap<String, Cookie>()

    init {
        // Entries that fail to parse are dropped silently, and expired cookies are loaded too,
        // since they are only filtered out when sending.
        prefs.getStringSet(CLAVE_PREFS, emptySet())
            ?.mapNotNull { deserializar(it) }
            ?.forEach { cookies[clave(it)] = it }
    }

    override fun saveFromResponse(url: HttpUrl, cookiesNuevas: List<Cookie>) {
        if (cookiesNuevas.isEmpty()) return
        cookiesNuevas.forEach { cookies[clave(it)] = it }
        persistir()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val ahora = System.currentTimeMillis()
        // Expired entries stay in the map and in storage; they are never sent.
        return cookies.values.filter { it.expiresAt > ahora && it.matches(url) }
    }

    fun limpiar() {
        cookies.clear()
        prefs.edit().remove(CLAVE_PREFS).apply()
    }

    /**
     * A cookie with the same domain, path and name replaces the earlier one, so a new session
     * value overwrites the old.
     */
    private fun clave(cookie: Cookie): String =
        "${cookie.domain}|${cookie.path}|${cookie.name}"

    private fun persistir() {
        val strings = cookies.values.map { serializar(it) }.toSet()
        // apply writes in the background, so saving does not block the calling network thread.
        prefs.edit().putStringSet(CLAVE_PREFS, strings).apply()
    }

    private fun serializar(cookie: Cookie): String =
        listOf(
            cookie.name,
            cookie.value,
            cookie.domain,
            cookie.path,
            cookie.expiresAt.toString(),
            cookie.secure.toString(),
            cookie.httpOnly.toString(),
        ).joinToString(SEPARADOR)

    private fun deserializar(valor: String): Cookie? {
        val partes = valor.split(SEPARADOR)
        // The seven fields must come in the order serializar writes them; any other count, such as
        // a value that contains the separator, yields null.
        if (partes.size != 7) return null
        return try {
            var builder = Cookie.Builder()
                .name(partes[0])
                .value(partes[1])
                .domain(partes[2])
                .path(partes[3])
                .expiresAt(partes[4].toLong())
            if (partes[5].toBoolean()) builder = builder.secure()
            if (partes[6].toBoolean()) builder = builder.httpOnly()
            builder.build()
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        // Separador no imprimible entre los campos de una cookie serializada.
        const val SEPARADOR = "\u0001"
        const val CLAVE_PREFS = "cookies"
    }
}
