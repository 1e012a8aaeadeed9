package com.norrorix.app.core.tutorial

import android.content.Context
import android.content.SharedPreferences

/**
 * Controla qué tutoriales contextuales se han mostrado ya, para que aparezcan
 * solo en el primer ingreso a cada pantalla.
 */
object GestorTutorial {

    private const val PREFS_NOMBRE = "fiush_tutorial_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NOMBRE, Context.MODE_PRIVATE)

    /** `true` si todavía no se ha mostrado el tutorial de esa sección. */
    fun debeMostrar(context: Context, seccion: SeccionTutorial): Boolean =
        !prefs(context).getBoolean(seccion.clave, false)

    /** Marca la sección como ya vista para que no vuelva a aparecer. */
    fun marcarVisto(context: Context, seccion: SeccionTutorial) {
        // apply() writes in the background, but the in-memory value changes at once, so
        // debeMostrar sees it right away.
        prefs(context).edit().putBoolean(seccion.clave, true).apply()
    }

    /** Reinicia todos los tutoriales para que vuelvan a mostrarse. */
    fun reiniciarTutoriales(context: Context) {
        // Removes every key in this file, so it should hold only tutorial flags.
        prefs(context).edit().clear().apply()
    }
}
