package com.norrorix.app.core.dispositivo

import android.content.Context
import java.util.UUID

/**
 * Identificador estable de la instalación (dispositivo), generado en el primer uso y persistido en
 * SharedPreferences.
 */
object IdInstalacion {
    private const val PREFS = "fiush_dispositivo"
    private const val CLAVE = "id_instalacion"

    @Volatile private var enMemoria: String? = null

    /** Devuelve el id de la instalación, creándolo (UUID) la primera vez y guardándolo. */
    fun obtener(context: Context): String {
        // Double-checked: a fast read without the lock, then a second read inside it so two
        // threads never generate different ids.
        enMemoria?.let { return it }
        synchronized(this) {
            enMemoria?.let { return it }
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            var id = prefs.getString(CLAVE, null)
            // A blank stored value counts as missing and is replaced.
            if (id.isNullOrBlank()) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(CLAVE, id).apply()
            }
            // The value read or created is cached so later calls skip the lock and storage, even
            // before the asynchronous apply() reaches disk.
            enMemoria = id
            return id
        }
    }
}
