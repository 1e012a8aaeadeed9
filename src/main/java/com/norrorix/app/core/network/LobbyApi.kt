package com.norrorix.app.core.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

// Cliente HTTP (OkHttp) de la API del lobby: pisos, mesas y
// comandas. Los errores de red/negocio se traducen a [ApiException]
// con un mensaje fijo y en español — nunca se exponen errores
// crudos en inglés al cajero.
//
// `suspend`: cada función hace la llamada de red bloqueante en
// `Dispatchers.IO`, no en el hilo que la invoca.
object LobbyApi {
    private const val PREFIJO = "/api/lobby"

    /**
     * Every JSON body declares UTF-8, so Spanish names and comments go out unaltered.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // ApiException -- excepcion con un mensaje fijo y en espanol.
    //
    // [sinRespuesta] = true cuando no hubo conectividad (offline),
    // sin exponer el mensaje crudo de la excepcion de red.
    class ApiException(
        message: String,
        val sinRespuesta: Boolean = false,
        /** Código estable del backend (p. ej. "mesa_desactualizada"),
         *  cuando la respuesta lo trae. Null si la respuesta no trae
         *  código. Permite a la UI reaccionar al motivo sin parsear el
         *  mensaje en español. */
        val codigo: String? = null
    ) : Exception(message)

    // ============ Pisos ============

    suspend fun listarPisos(): List<Piso> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/pisos"))
            .get()
            .build()
        val respuesta = ejecutar(req)
        // ejecutar has already checked "ok". A success body without "pisos" throws JSONException
        // from here, not ApiException.
        val pisosJson = respuesta.getJSONArray("pisos")
        val lista = mutableListOf<Piso>()
        for (i in 0 until pisosJson.length()) {
            lista += parsearPiso(pisosJson.getJSONObject(i))
        }
        lista
    }

    /**
     * Crea un piso con el [nombre] indicado y devuelve el [Piso]
     * tal como lo devuelve el servidor.
     */
    suspend fun crearPiso(nombre: String): Piso = withContext(Dispatchers.IO) {
        val cuerpo = JSONObject().put("nombre", nombre)
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/pisos"))
            .post(cuerpo.toString().toRequestBody(JSON))
            .build()
        val respuesta = ejecutar(req)
        // The created floor is read from "piso"; a success without it throws JSONException.
        parsearPiso(respuesta.getJSONObject("piso"))
    }

    // ============ Plano visual de mesas ============

    /**
     * Guarda el plano visual de un piso: posición + dimensiones +
     * forma de varias mesas en una sola operación. Devuelve la lista
     * de pisos que responde el servidor.
     */
    suspend fun guardarPlano(pisoId: Int, mesas: List<MesaPlano>): List<Piso> =
        withContext(Dispatchers.IO) {
            val mesasJson = JSONArray()
            for (m in mesas) {
                mesasJson.put(
                    JSONObject()
                        .put("id", m.id)
                        .put("pos_x", m.posX)
                        .put("pos_y", m.posY)
                        .put("ancho", m.ancho)
                        .put("alto", m.alto)
                        .put("forma", m.forma)
                )
            }
            // An empty list still sends {"mesas": []}; how the server reads it decides the effect.
            val cuerpo = JSONObject().put("mesas", mesasJson)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/pisos/$pisoId/plano"))
                .put(cuerpo.toString().toRequestBody(JSON))
                .build()
            val respuesta = ejecutar(req)
            // The server answers with every floor, not just the edited one, so the caller can
            // replace its whole list.
            val pisosJson = respuesta.getJSONArray("pisos")
            val lista = mutableListOf<Piso>()
            for (i in 0 until pisosJson.length()) {
                lista += parsearPiso(pisosJson.getJSONObject(i))
            }
            lista
        }

    // ============ Administración de salón (editar) ============

    /**
     * Crea una mesa en el piso con la capacidad indicada. No
     * devuelve la mesa.
     */
    suspend fun crearMesa(pisoId: Int, capacidad: Int = 4) {
        withContext(Dispatchers.IO) {
            // The default capacity of 4 is sent explicitly, so the server never picks its own.
            val cuerpo = JSONObject().put("piso_id", pisoId).put("capacidad", capacidad)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas"))
                .post(cuerpo.toString().toRequestBody(JSON))
                .build()
            ejecutar(req)
            // ejecutar still throws on failure. Its JSON is discarded and Unit is the block's
            // result, since nothing is returned.
            Unit
        }
    }

    /**
     * Elimina una mesa del salón. Si el backend lo rechaza, lanza
     * [ApiException] con el mensaje en español que devuelve.
     */
    suspend fun eliminarMesa(mesaId: Int) {
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId"))
                .delete()
                .build()
            ejecutar(req)
            // As in crearMesa, a rejection throws ApiException from ejecutar; on success the JSON
            // is discarded.
            Unit
        }
    }

    // ============ Comandas de una mesa ============

    suspend fun obtenerMesa(mesaId: Int): MesaDetalle = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId"))
            .get()
            .build()
        val respuesta = ejecutar(req)
        // Every endpoint that changes a table answers with the full table under "mesa", and all of
        // them parse it through parsearMesaDetalle.
        parsearMesaDetalle(respuesta.getJSONObject("mesa"))
    }

    /**
     * Vincula un nombre de cliente a la mesa y devuelve la mesa
     * actualizada.
     */
    suspend fun asignarCliente(mesaId: Int, clienteNombre: String): MesaDetalle =
        withContext(Dispatchers.IO) {
            val cuerpo = JSONObject().put("cliente_nombre", clienteNombre)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/cliente"))
                .post(cuerpo.toString().toRequestBody(JSON))
                .build()
            val respuesta = ejecutar(req)
            parsearMesaDetalle(respuesta.getJSONObject("mesa"))
        }

    /**
     * Agrega un artículo a la comanda con la [cantidad] solicitada y
     * devuelve la mesa actualizada.
     */
    suspend fun agregarArticulo(
        mesaId: Int,
        articuloId: Int,
        nombre: String,
        precioUnitario: Double,
        cantidad: Int = 1
    ): MesaDetalle = withContext(Dispatchers.IO) {
        val cuerpo = JSONObject()
            .put("articulo_id", articuloId)
            .put("nombre", nombre)
            .put("precio_unitario", precioUnitario)
            .put("cantidad", cantidad)
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/articulos"))
            .post(cuerpo.toString().toRequestBody(JSON))
            .build()
        val respuesta = ejecutar(req)
        parsearMesaDetalle(respuesta.getJSONObject("mesa"))
    }

    suspend fun actualizarCantidad(mesaId: Int, itemId: Int, cantidad: Int): MesaDetalle =
        withContext(Dispatchers.IO) {
            val cuerpo = JSONObject().put("cantidad", cantidad)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/articulos/$itemId"))
                .patch(cuerpo.toString().toRequestBody(JSON))
                .build()
            val respuesta = ejecutar(req)
            parsearMesaDetalle(respuesta.getJSONObject("mesa"))
        }

    suspend fun actualizarComentario(mesaId: Int, itemId: Int, comentario: String?): MesaDetalle =
        withContext(Dispatchers.IO) {
            // org.json drops a key put with a null value. Clearing the comment (null) therefore
            // sends "{}", not "comentario": null.
            val cuerpo = JSONObject().put("comentario", comentario)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/articulos/$itemId"))
                .patch(cuerpo.toString().toRequestBody(JSON))
                .build()
            val respuesta = ejecutar(req)
            parsearMesaDetalle(respuesta.getJSONObject("mesa"))
        }

    /**
     * Registra un precio especial para el renglón [itemId] y devuelve
     * la mesa recalculada.
     */
    suspend fun fijarPrecio(mesaId: Int, itemId: Int, precio: Double): MesaDetalle =
        withContext(Dispatchers.IO) {
            val cuerpo = JSONObject().put("precio", precio)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/articulos/$itemId/precio"))
                .post(cuerpo.toString().toRequestBody(JSON))
                .build()
            val respuesta = ejecutar(req)
            parsearMesaDetalle(respuesta.getJSONObject("mesa"))
        }

    /**
     * Separa UNA unidad del renglón [itemId] a un renglón propio con
     * [comentario]. Devuelve la mesa actualizada.
     */
    suspend fun separarUnidadConComentario(
        mesaId: Int,
        itemId: Int,
        comentario: String
    ): MesaDetalle = withContext(Dispatchers.IO) {
        // The quantity is fixed at 1; this call always splits exactly one unit off the line.
        val cuerpo = JSONObject()
            .put("cantidad", 1)
            .put("comentario", comentario)
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/articulos/$itemId/dividir"))
            .post(cuerpo.toString().toRequestBody(JSON))
            .build()
        val respuesta = ejecutar(req)
        parsearMesaDetalle(respuesta.getJSONObject("mesa"))
    }

    /**
     * Confirma la cuenta de la mesa ("Confirmar Cuenta") y devuelve la
     * mesa ya confirmada.
     */
    suspend fun confirmarMesa(mesaId: Int): MesaDetalle = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/confirmar"))
            .post("".toRequestBody(JSON))
            .build()
        val respuesta = ejecutar(req)
        parsearMesaDetalle(respuesta.getJSONObject("mesa"))
    }

    /**
     * Cobra la cuenta de la mesa ENTERA. [imprimir] en null deja la
     * decisión al backend; true/false la fuerzan. Devuelve el
     * `venta_id`+`total`, o la mesa actual si el servidor indica que
     * la cuenta está desactualizada.
     */
    suspend fun cobrarMesa(
        mesaId: Int,
        tipoFactura: String,
        pagos: List<PagoCobro>,
        propina: Double,
        propinaMetodo: String?,
        descuento: Double,
        subtotalEsperado: Double,
        imprimir: Boolean?
    ): ResultadoCobro = withContext(Dispatchers.IO) {
        val pagosArr = JSONArray()
        for (p in pagos) {
            pagosArr.put(
                JSONObject()
                    .put("metodo", p.metodo)
                    .put("monto", p.monto)
                    .put("es_domicilio", p.esDomicilio)
                    .put("moneda", p.moneda)
            )
        }
        val cuerpo = JSONObject()
            .put("tipo_factura", tipoFactura)
            .put("propina", propina)
            .put("propina_metodo", propinaMetodo)
            .put("descuento", descuento)
            .put("pagos", pagosArr)
            .put("subtotal_esperado", subtotalEsperado)
            // true/false fuerza el parámetro; null omite la clave y lo delega.
            .put("imprimir", imprimir)
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/cobrar"))
            .post(cuerpo.toString().toRequestBody(JSON))
            .build()
        // A diferencia del resto, aquí "mesa_desactualizada" trae la mesa
        // fresca en el cuerpo: NO se trata como fallo sino como un aviso
        // que la UI maneja en pantalla. Por eso se inspecciona directo la
        // respuesta en vez de pasar por [ejecutar] (que lanza ante !ok).
        val respuesta = try {
            // Network failures map to the same offline message as in ejecutar, with sinRespuesta
            // set so callers can tell it from a server rejection.
            FiushHttpClient.obtenerCliente().newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException(
                "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true
            )
        }
        val json = try {
            // A null body becomes "", and JSONObject("") throws, so an empty or non-JSON reply
            // (such as an HTML error page) ends up as the "unexpected response" message.
            val cuerpoTxt = respuesta.body?.string().orEmpty()
            JSONObject(cuerpoTxt)
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // Only the body's "ok" field decides success here, never the HTTP status. A missing "ok"
        // counts as failure.
        if (!json.optBoolean("ok", false)) {
            val codigo = optStringOrNull(json, "codigo")
            val msg = optStringOrNull(json, "message") ?: "Ocurrió un error inesperado."
            // Cuenta desactualizada con la mesa fresca adjunta: entrega
            // el aviso + el estado real (no es un error).
            if (codigo == "mesa_desactualizada" && json.has("mesa")) {
                return@withContext ResultadoCobro.MesaDesactualizada(
                    msg, parsearMesaDetalle(json.getJSONObject("mesa"))
                )
            }
            throw ApiException(msg, codigo = codigo)
        }
        // A missing "venta_id" becomes 0 and a missing "total" becomes 0.0, so a success body
        // lacking them still yields Cobrado.
        ResultadoCobro.Cobrado(
            ventaId = json.optInt("venta_id"),
            total = json.optDouble("total", 0.0)
        )
    }

    /**
     * Anula un artículo de la cuenta con un [motivo] y devuelve la
     * mesa actualizada.
     */
    suspend fun anularArticulo(mesaId: Int, itemId: Int, motivo: String): MesaDetalle =
        withContext(Dispatchers.IO) {
            val cuerpo = JSONObject().put("motivo", motivo)
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta(
                    "$PREFIJO/mesas/$mesaId/articulos/$itemId/anular"
                ))
                .post(cuerpo.toString().toRequestBody(JSON))
                .build()
            val respuesta = ejecutar(req)
            parsearMesaDetalle(respuesta.getJSONObject("mesa"))
        }

    suspend fun eliminarArticulo(mesaId: Int, itemId: Int): MesaDetalle =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/articulos/$itemId"))
                .delete()
                .build()
            val respuesta = ejecutar(req)
            parsearMesaDetalle(respuesta.getJSONObject("mesa"))
        }

    // ============ Acción de comanda: imprimir precuenta ============

    /**
     * Pide al servidor imprimir la precuenta de la mesa. El cuerpo de
     * la respuesta se descarta.
     */
    suspend fun imprimirPrecuenta(mesaId: Int): Unit = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/precuenta"))
            .post("".toRequestBody(JSON))
            .build()
        ejecutar(req)
        // The JSON is discarded, but a failed "ok" still surfaces as ApiException.
        Unit
    }

    /**
     * Marca como entregadas las comandas de la mesa. Devuelve cuántas
     * se marcaron ("entregadas" de la respuesta).
     */
    suspend fun marcarEntregado(mesaId: Int): Int = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$PREFIJO/mesas/$mesaId/entregado"))
            .post("".toRequestBody(JSON))
            .build()
        val respuesta = ejecutar(req)
        // If the response lacks "entregadas", this returns 0.
        respuesta.optInt("entregadas")
    }

    // ============ Parseo ============

    private fun parsearPiso(json: JSONObject): Piso {
        val mesasJson = json.getJSONArray("mesas")
        val mesas = mutableListOf<MesaResumen>()
        for (i in 0 until mesasJson.length()) {
            mesas += parsearMesaResumen(mesasJson.getJSONObject(i))
        }
        // "id" and "nombre" are required and throw JSONException if absent. "orden" defaults to 0.
        return Piso(
            id = json.getInt("id"),
            nombre = json.getString("nombre"),
            orden = json.optInt("orden"),
            mesas = mesas
        )
    }

    private fun parsearMesaResumen(json: JSONObject): MesaResumen = MesaResumen(
        id = json.getInt("id"),
        numero = json.getInt("numero"),
        capacidad = json.getInt("capacidad"),
        clienteNombre = optStringOrNull(json, "cliente_nombre"),
        articulosTotal = json.optInt("articulos_total"),
        total = json.optDouble("total", 0.0),
        posX = json.optDouble("pos_x", 0.0),
        posY = json.optDouble("pos_y", 0.0),
        ancho = json.optDouble("ancho", 16.0),
        alto = json.optDouble("alto", 14.0),
        forma = json.optString("forma", "cuadrada")
    )

    private fun parsearMesaDetalle(json: JSONObject): MesaDetalle {
        // A missing "articulos" array throws JSONException. An empty one gives a table with no
        // lines.
        val articulosJson = json.getJSONArray("articulos")
        val articulos = mutableListOf<ItemPedido>()
        for (i in 0 until articulosJson.length()) {
            articulos += parsearItem(articulosJson.getJSONObject(i))
        }
        return MesaDetalle(
            id = json.getInt("id"),
            pisoId = json.getInt("piso_id"),
            numero = json.getInt("numero"),
            capacidad = json.getInt("capacidad"),
            clienteNombre = optStringOrNull(json, "cliente_nombre"),
            articulos = articulos,
            total = json.optDouble("total", 0.0)
        )
    }

    private fun parsearItem(json: JSONObject): ItemPedido = ItemPedido(
        id = json.getInt("id"),
        articuloId = json.getInt("articulo_id"),
        nombre = json.getString("nombre"),
        precioUnitario = json.optDouble("precio_unitario", 0.0),
        cantidad = json.optDouble("cantidad", 0.0),
        confirmado = json.optBoolean("confirmado", false),
        comentario = optStringOrNull(json, "comentario"),
        precioEspecial = json.optBoolean("precio_especial", false)
    )

    // ============ Red ============

    private fun ejecutar(request: Request): JSONObject {
        val response: Response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            // Error de red (sin conectividad / timeout) -> mensaje
            // fijo en español, sin exponer el error crudo.
            throw ApiException(
                "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true
            )
        }
        val json = try {
            // Same path as in cobrarMesa: a missing body is parsed as "" and fails as an
            // unexpected response.
            val cuerpo = response.body?.string().orEmpty()
            JSONObject(cuerpo)
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // As in cobrarMesa, the HTTP status code is never read. A reply with "ok": true passes
        // whatever its status, and any other body is raised as ApiException with the server's
        // message and code when present.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                message = optStringOrNull(json, "message") ?: "Ocurrió un error inesperado.",
                codigo = optStringOrNull(json, "codigo")
            )
        }
        return json
    }

    /**
     * Both a missing key and an explicit JSON null give Kotlin null here. This keeps the text
     * "null" from reaching the UI as a name or comment.
     */
    private fun optStringOrNull(json: JSONObject, clave: String): String? =
        if (json.has(clave) && !json.isNull(clave)) json.getString(clave) else null
}
