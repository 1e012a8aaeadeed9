package com.norrorix.app.core.municipios

/**
 * Un municipio del catálogo: el código, su nombre y su departamento.
 * `texto` es la etiqueta "Nombre - Departamento". Las claves internas son el
 * texto sin tildes en mayúsculas: `clave` (nombre + departamento) se usa cuando
 * se escribe "Municipio - Departamento"; `claveNombre` (solo el nombre) cuando
 * se escribe aparte.
 */
data class Municipio(
    val codigo: String,
    val nombre: String,
    val departamento: String,
) {
    val texto: String = "$nombre - $departamento"

    /**
     * Joined with a space so each word of a "Municipio - Departamento" query, split at the hyphen,
     * is found here.
     */
    internal val clave: String = Municipios.normalizar("$nombre $departamento")
    internal val claveNombre: String = Municipios.normalizar(nombre)
}
