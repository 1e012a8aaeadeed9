package com.norrorix.app.core.municipios

import android.content.Context
import java.text.Normalizer
import java.util.Locale

/**
 * Catálogo de municipios, leído de `municipios.tsv` (código, nombre,
 * departamento separados por tabulador).
 *
 * Se carga una sola vez desde los assets y queda en memoria. La búsqueda
 * normaliza tildes y mayúsculas, y ofrece dos modos: un solo cuadro
 * "Municipio - Departamento", o dos cuadros por separado — departamento y
 * municipio.
 */
object Municipios {

    private const val LIMITE = 20

    @Volatile
    private var catalogo: List<Municipio>? = null

    @Volatile
    private var departamentos: List<String>? = null

    private fun catalogo(context: Context): List<Municipio> =
        catalogo ?: synchronized(this) {
            // Checked again under the lock so only one thread reads the asset; @Volatile makes the
            // finished list visible to other threads.
            catalogo ?: context.assets.open("municipios.tsv")
                .bufferedReader(Charsets.UTF_8)
                .useLines { lineas ->
                    lineas.mapNotNull { linea ->
                        val partes = linea.split('\t')
                        // Lines without exactly three tab-separated fields, such as blank ones,
                        // are skipped.
                        if (partes.size == 3) Municipio(partes[0], partes[1], partes[2]) else null
                    }.toList()
                }
                .also { catalogo = it }
        }

    /** Pasa a MAYÚSCULAS sin tildes, para ignorar acento y diferencias de caja al comparar. */
    internal fun normalizar(texto: String): String =
        Normalizer.normalize(texto.uppercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .trim()

    /**
     * Busca por nombre y/o departamento, ignorando acentos y mayúsculas: cada
     * palabra del texto debe encontrarse en el municipio + departamento.
     * Los resultados cuyo nombre empieza por lo escrito salen primero.
     */
    fun buscar(context: Context, query: String): List<Municipio> {
        // Splitting on hyphens as well as spaces lets "Nombre - Departamento" match; empty pieces
        // from leading separators are dropped.
        val palabras = normalizar(query).split(Regex("[\\s-]+")).filter { it.isNotEmpty() }
        if (palabras.isEmpty()) return emptyList()
        // Rebuilt with single spaces so it can be compared as a prefix of claveNombre, e.g. "san
        // jose" gives "SAN JOSE".
        val frase = palabras.joinToString(" ")
        // The whole match set is sorted before take, so the 20 returned are the best ranked.
        return catalogo(context).asSequence()
            .filter { m -> palabras.all { it in m.clave } }
            .sortedWith(
                compareBy<Municipio> { if (it.claveNombre.startsWith(frase)) 0 else 1 }
                    .thenBy { it.claveNombre },
            )
            .take(LIMITE)
            .toList()
    }

    /** Departamentos del catálogo, sin repetir y en orden alfabético. */
    fun departamentos(context: Context): List<String> =
        departamentos ?: synchronized(this) {
            departamentos ?: catalogo(context)
                .map { it.departamento }
                .distinct()
                .sorted()
                .also { departamentos = it }
        }

    /**
     * Modo "dos cuadros": filtra los departamentos del catálogo por un texto,
     * ignorando acentos y mayúsculas. Sin texto, muestra todos (en orden
     * alfabético). Los que empiezan por lo escrito salen primero.
     */
    fun buscarDepartamentos(context: Context, query: String): List<String> {
        val texto = normalizar(query)
        // With no text the full list is returned, without the LIMITE cap.
        if (texto.isEmpty()) return departamentos(context)
        return departamentos(context)
            .filter { normalizar(it).contains(texto) }
            .sortedWith(
                compareBy<String> { if (normalizar(it).startsWith(texto)) 0 else 1 },
            )
            .take(LIMITE)
    }

    /**
     * Municipios para el cuadro de ciudad del modo "dos cuadros". Si hay
     * departamento elegido se limita a sus municipios, y además se filtra por
     * el texto escrito (ignora acentos y mayúsculas). Sin departamento ni
     * texto no devuelve nada.
     */
    fun buscarCiudades(
        context: Context,
        query: String,
        departamento: String?,
    ): List<Municipio> {
        if (departamento.isNullOrBlank() && query.isBlank()) return emptyList()
        var resultado = catalogo(context).asSequence()
        if (!departamento.isNullOrBlank()) {
            val dep = normalizar(departamento)
            // Compared normalized, so the given department may differ from the catalog in accents
            // or case.
            resultado = resultado.filter { normalizar(it.departamento) == dep }
        }
        val texto = normalizar(query)
        return resultado
            .filter { texto.isEmpty() || texto in it.claveNombre }
            .sortedWith(
                compareBy<Municipio> { if (it.claveNombre.startsWith(texto)) 0 else 1 }
                    .thenBy { it.claveNombre },
            )
            .take(LIMITE)
            .toList()
    }
}
