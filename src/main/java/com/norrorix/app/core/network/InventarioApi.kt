package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Consultas de SOLO LECTURA del catálogo e inventario contra `/api/articulos/` y
 * `/api/configuracion/`.
 *
 *  - [catalogo]   → los artículos con su existencia actual (un solo GET)
 *  - [ficha]      → el artículo con sus costos y su receta
 *  - [bajoMinimoActivo] → si el aviso de existencia bajo el mínimo está activo
 *
 * Los valores se muestran tal como los entrega el servidor; no se recalculan acá.
 */
object InventarioApi {

    /**
     * Carries a user-facing message; pedir turns connection, parse and server errors into it.
     */
    class ApiException(message: String) : Exception(message)

    /** Todo el catálogo en una sola llamada (un GET de hasta 5000 filas, no 1 por artículo). */
    suspend fun catalogo(): List<ArticuloInventario> = withContext(Dispatchers.IO) {
        /**
         * Inactive items are included, and the limit caps results at 5000 rows.
         */
        val root = pedir("/api/articulos/?buscar=&limit=5000&solo_activos=0")
        /**
         * A missing "articulos" key yields an empty list, not an error.
         */
        val arr = root.optJSONArray("articulos") ?: JSONArray()
        (0 until arr.length()).map { i -> parsearArticulo(arr.getJSONObject(i)) }
    }

    /** Ficha completa: el artículo y su receta/costos, pedidos en paralelo. */
    suspend fun ficha(articuloId: Int): FichaArticulo = coroutineScope {
        // Both requests start before either await; if one fails, the other is cancelled.
        val articulo = async(Dispatchers.IO) { pedir("/api/articulos/$articuloId") }
        val receta = async(Dispatchers.IO) { pedir("/api/articulos/$articuloId/receta") }
        // A missing "articulo" makes getJSONObject throw a JSONException, not an ApiException.
        val arti = articulo.await().getJSONObject("articulo")
        val rec = receta.await().optJSONArray("receta") ?: JSONArray()
        parsearFicha(arti, rec)
    }

    /** Activo por defecto si la configuración o la clave no existen. */
    suspend fun bajoMinimoActivo(): Boolean = withContext(Dispatchers.IO) {
        val root = pedir("/api/configuracion/")
        // Both a missing object and a missing key default to true.
        val cfg = root.optJSONObject("configuracion") ?: return@withContext true
        cfg.bool("bajo_minimo_activo", true)
    }

    // ---------------- red y parseo ----------------

    private fun pedir(ruta: String): JSONObject {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta(ruta))
            .get()
            .build()
        // Only IOException is wrapped; other call failures propagate unchanged.
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        // use closes the response even when an ApiException is thrown inside.
        return response.use {
            // An empty or non-JSON body fails here, before the HTTP status is checked.
            val root = try {
                JSONObject(it.body?.string().orEmpty())
            } catch (e: Exception) {
                throw ApiException("El servidor respondió de forma inesperada.")
            }
            // A non-2xx status or "ok": false fails, but a missing "ok" counts as success.
            if (!it.isSuccessful || !root.optBoolean("ok", true)) {
                throw ApiException(root.optString("message").ifBlank { "No se pudo cargar el inventario." })
            }
            root
        }
    }

    /**
     * A cantidad_por_unidad that is zero, negative or NaN becomes 1.0, and a NaN minimum becomes
     * 0.
     */
    private fun parsearArticulo(a: JSONObject) = ArticuloInventario(
        id = a.getInt("id"),
        nombre = a.optString("nombre"),
        referencia = a.texto("referencia"),
        tipos = TiposArticulo(
            producto = a.bool("es_producto"),
            base = a.bool("es_base"),
            elaborado = a.bool("es_elaborado"),
            insumo = a.bool("es_insumo"),
        ),
        unidad = a.optString("unidad"),
        existencia = a.optDouble("existencia", 0.0),
        existenciaMinima = a.optDouble("existencia_minima", 0.0).takeIf { !it.isNaN() } ?: 0.0,
        costo = a.optDouble("costo", 0.0),
        precioVenta = a.optDouble("precio_venta", 0.0),
        lugar = a.texto("service_area"),
        activo = a.bool("activo", defecto = true),
        categoria = a.texto("categoria").orEmpty(),
        cantidadPorUnidad = a.optDouble("cantidad_por_unidad", 1.0).takeIf { it > 0 } ?: 1.0,
    )

    /**
     * This cantidadPorUnidad is read without the positive guard, so it can differ from
     * articulo.cantidadPorUnidad.
     */
    private fun parsearFicha(a: JSONObject, receta: JSONArray) = FichaArticulo(
        base = parsearArticulo(a),
        cantidadPorUnidad = a.optDouble("cantidad_por_unidad", 1.0),
        mermaPct = a.optDouble("merma_pct", 0.0),
        impuestoTipo = a.optString("impuesto_tipo", "no"),
        preparado = a.bool("espreparado"),
        rendimientoPorciones = a.optDouble("rendimiento_porciones", 0.0),
        tiempoPreparacionMin = a.optDouble("tiempo_preparacion_min", 0.0),
        equipoPreparacion = a.texto("equipo_preparacion"),
        modoPreparacion = a.texto("modo_preparacion"),
        mostrarEnCarta = a.bool("mostrar_en_carta"),
        descripcionCarta = a.texto("descripcion_carta"),
        ordenCarta = a.optDouble("orden_carta", 0.0),
        urlimagen = a.texto("urlimagen"),
        receta = (0 until receta.length()).map { i ->
            val ing = receta.getJSONObject(i)
            // A missing cantidad defaults to 0 and a missing cantidad_por_unidad to 1.
            IngredienteReceta(
                nombre = ing.optString("nombre"),
                unidad = ing.optString("unidad"),
                cantidad = ing.optDouble("cantidad", 0.0),
                costoUnitario = ing.optDouble("costo_unitario", 0.0),
                cantidadPorUnidad = ing.optDouble("cantidad_por_unidad", 1.0),
                mermaPct = ing.optDouble("merma_pct", 0.0),
            )
        },
    )

    /** Valor string no vacío, o null si falta, es null o está en blanco. */
    private fun JSONObject.texto(key: String): String? =
        if (has(key) && !isNull(key)) getString(key).takeIf { it.isNotBlank() } else null

    /** Acepta booleanos, números (0 = falso) y cadenas "1"/"true"; otro tipo o ausente da [defecto]. */
    private fun JSONObject.bool(key: String, defecto: Boolean = false): Boolean = when (val v = opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> defecto
    }
}
