package com.norrorix.app.core.network

import java.text.Normalizer

/**
 * Almacén en memoria del catálogo para búsqueda local en el mostrador —cada
 * letra filtra sin viaje al servicio. La normalización (minúsculas sin
 * acentos) hace a "cafe" encontrar "Café", y el criterio conjunto a "leche
 * entera" coincidir con "Leche (Entera)".
 */
object CatalogoArticulos {

    private class Indice(
        val articulos: List<ArticuloResumen>,
        val nombres: List<String>,
    )

    /**
     * The index is swapped as one object, so readers never see articulos and nombres out of step.
     * Volatile makes each new one visible across threads.
     */
    @Volatile
    private var indice = Indice(emptyList(), emptyList())

    val estaCargado: Boolean get() = indice.articulos.isNotEmpty()

    /** Pide el catálogo al servicio y lo deja buscable. Devuelve cuántos artículos cargó. */
    suspend fun cargar(): Int {
        val articulos = ArticulosApi.descargarCatalogo()
        /**
         * Set before the listener starts, so applied changes build on the downloaded list.
         */
        indice = Indice(articulos, articulos.map { normalizar(it.nombre) })
        // Arranca la escucha de avisos de cambios del servicio.
        EscuchaDeEventos.iniciar()
        return articulos.size
    }

    /**
     * Aplica en memoria los estados de artículo que llegan por la escucha de
     * cambios (EscuchaDeEventos): edita o retira los que ya están buscables,
     * y agrega los que llegan vendibles. Sin viaje al servicio.
     */
    fun aplicar(cambios: List<EventosApi.EstadoDeArticulo>) {
        if (cambios.isEmpty()) return
        val actual = indice.articulos

        val porId = cambios.associateBy { it.id }
        // Articles not mentioned stay as they are. A non-sellable change drops the article.
        val existentes = actual.mapNotNull { base ->
            val cambio = porId[base.id] ?: return@mapNotNull base
            if (cambio.vendible) ArticuloResumen(cambio.id, cambio.nombre, cambio.precioVenta) else null
        }
        val conocidos = actual.mapTo(HashSet()) { it.id }
        val nuevos = cambios
            .filter { it.vendible && it.id !in conocidos }
            .map { ArticuloResumen(it.id, it.nombre, it.precioVenta) }

        // New ones go first, and buscar keeps the first matches up to limite.
        val combinados = nuevos + existentes
        indice = Indice(combinados, combinados.map { normalizar(it.nombre) })
    }

    fun limpiar() {
        indice = Indice(emptyList(), emptyList())
    }

    /** Artículos cuyo nombre contiene TODAS las palabras de [texto], normalizado. */
    fun buscar(texto: String, limite: Int = 15): List<ArticuloResumen> {
        // "  Café " gives ["cafe"]. Blank text matches nothing rather than everything.
        val palabras = normalizar(texto).split(' ').filter { it.isNotEmpty() }
        if (palabras.isEmpty()) return emptyList()
        // Read once, so a concurrent swap cannot mix lists mid-loop.
        val actual = indice
        val encontrados = ArrayList<ArticuloResumen>(limite)
        for (i in actual.articulos.indices) {
            val nombre = actual.nombres[i]
            if (palabras.all { nombre.contains(it) }) {
                encontrados.add(actual.articulos[i])
                if (encontrados.size == limite) break
            }
        }
        return encontrados
    }

    /** Minúsculas sin diacríticos: "Café Jamaica" → "cafe jamaica". */
    private fun normalizar(texto: String): String =
        MARCAS_DE_ACENTO.replace(Normalizer.normalize(texto.lowercase(), Normalizer.Form.NFD), "")

    /**
     * NFD splits "é" into "e" plus a combining mark, which this removes.
     */
    private val MARCAS_DE_ACENTO = Regex("\\p{Mn}+")
}
