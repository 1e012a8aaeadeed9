package com.norrorix.app.feature.actualizar_persona

import androidx.compose.ui.text.input.KeyboardType
import com.norrorix.app.R

/** Cédula de ciudadanía — tipo por defecto. */
const val DOC_CEDULA = "13"

/** NIT — documento de las personas jurídicas. */
const val DOC_NIT = "31"

/** Tipo de documento (id + etiqueta). */
val TIPOS_DOCUMENTO = listOf(
    "13" to R.string.doc_13,
    "31" to R.string.doc_31,
    "22" to R.string.doc_22,
    "41" to R.string.doc_41,
    "12" to R.string.doc_12,
    "11" to R.string.doc_11,
    "21" to R.string.doc_21,
    "42" to R.string.doc_42,
    "47" to R.string.doc_47,
    "48" to R.string.doc_48,
    "50" to R.string.doc_50,
    "91" to R.string.doc_91,
)

/** Documentos cuyo número admite letras. */
private val DOCUMENTOS_CON_LETRAS = setOf("41", "42", "50")

/** Teclado del número de documento según el tipo elegido.
 *  Los que admiten letras usan teclado de texto. */
fun tecladoDocumento(codigo: String): KeyboardType =
    if (codigo in DOCUMENTOS_CON_LETRAS) KeyboardType.Text else KeyboardType.Number
