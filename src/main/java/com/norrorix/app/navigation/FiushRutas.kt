/*
 * Holds the app's navigation routes as string constants, each with a matching builder function
 * where the route takes an argument. Constants with braces are patterns naming the argument, and
 * each builder fills that slot with a real value. Id routes put the value after a slash. Routes
 * with an optional query (venta, minimo, id) add "?key=value" only when a value is given, and
 * otherwise return the bare base. Each pattern and its builder must keep the same base and key.
 */
package com.norrorix.app.navigation

import java.net.URLEncoder

object FiushRutas {
    const val LOGIN = "login_negocio"
    const val REGISTRO = "registro_negocio"
    const val LOBBY = "lobby"
    const val MOSTRADOR = "mostrador"
    const val FLUJO_VENTAS = "flujo_ventas"
    /**
     * The {mesaId} slot is filled by detalleMesa, so detalleMesa(5) gives "detalle_mesa/5".
     */
    const val DETALLE_MESA = "detalle_mesa/{mesaId}"
    const val DETALLE_CUENTA = "detalle_cuenta/{cuentaId}"
    const val CIERRES_AUTOMATICOS = "cierres_automaticos"
    const val DOMICILIOS = "domicilios"
    const val DEVOLUCION_COMPRA = "devolucion_compra"
    const val COMANDAS_DIGITALES = "comandas_digitales"
    const val CONFIGURAR_MESAS = "configurar_mesas"
    /** Mesa existente: compone la ruta con el id real. */
    fun detalleMesa(mesaId: Int) = "detalle_mesa/$mesaId"
    fun detalleCuenta(cuentaId: Int?) = "detalle_cuenta/$cuentaId"
    /**
     * One pattern serves both detalleDomicilio and nuevoDomicilio, so a new domicilio goes to the
     * same destination with id 0.
     */
    const val DETALLE_DOMICILIO = "detalle_domicilio/{domicilioId}"
    /** Domicilio existente: compone la ruta con el id real. */
    fun detalleDomicilio(domicilioId: Int) = "detalle_domicilio/$domicilioId"
    /** Alta de un domicilio nuevo: usa el id 0. */
    fun nuevoDomicilio() = "detalle_domicilio/0"
    const val PANEL_PLATAFORMA = "panel_plataforma"
    const val COMPRA = "compra"
    const val REPORTE_VENTA = "reporte_venta?venta={ventaId}"
    const val GASTOS = "gastos"
    /**
     * reporteVenta(7) gives "reporte_venta?venta=7". With null, no query is added and the result
     * is just "reporte_venta".
     */
    fun reporteVenta(ventaId: Int? = null) =
        if (ventaId != null) "reporte_venta?venta=$ventaId" else "reporte_venta"
    const val REPORTE_COMPRAS = "reporte_compras"
    const val REPORTE_VENTA_ARTICULOS = "reporte_venta_articulos"
    const val REPORTE_INVENTARIO = "reporte_inventario?minimo={bajoMinimo}"
    /**
     * Only true adds the query. With false the bare route is returned, so "minimo=false" is never
     * written.
     */
    fun reporteInventario(bajoMinimo: Boolean = false) =
        if (bajoMinimo) "reporte_inventario?minimo=true" else "reporte_inventario"
    const val REPORTE_CAJA = "reporte_caja"
    const val TURNOS_CAJA = "turnos_caja"
    const val REPORTE_CUENTAS_POR_COBRAR = "reporte_cuentas_por_cobrar"
    const val REPORTE_CUENTAS_POR_PAGAR = "reporte_cuentas_por_pagar"
    const val REPORTE_PERSONAS = "reporte_personas"
    const val CREAR_RECETAS = "crear_recetas?id={articuloId}"
    fun crearRecetas(articuloId: Int? = null) =
        if (articuloId != null) "crear_recetas?id=$articuloId" else "crear_recetas"
    const val REGISTRAR_PERSONA = "registrar_persona"
    const val ACTUALIZAR_PERSONA = "actualizar_persona?id={personaId}"
    fun actualizarPersona(personaId: Int? = null) =
        if (personaId != null) "actualizar_persona?id=$personaId" else "actualizar_persona"
    const val USUARIO_RECIEN_CREADO = "usuario_recien_creado"
    const val ACTUALIZAR_ARTICULO = "actualizar_articulo?id={articuloId}"
    fun actualizarArticulo(articuloId: Int? = null) =
        if (articuloId != null) "actualizar_articulo?id=$articuloId" else "actualizar_articulo"
    const val CREAR_ARTICULO = "crear_articulo"
    const val ROLES_EVENTOS = "roles_eventos"
    const val PERFIL = "perfil"
    const val CONFIGURACION = "configuracion"
    const val COTIZACIONES = "cotizaciones"
    const val EDITOR_COTIZACION = "editor_cotizacion?id={cotizacionId}"
    fun editorCotizacion(cotizacionId: Int? = null) =
        if (cotizacionId != null) "editor_cotizacion?id=$cotizacionId" else "editor_cotizacion"
    const val REPORTE_DEVOLUCIONES = "reporte_devoluciones"
    const val MOVIMIENTOS_ARTICULOS = "movimientos_articulos"
    const val EN_CONSTRUCCION = "en_construccion/{titulo}"
    /**
     * The title is URL-encoded so spaces or slashes stay inside one path segment. For example,
     * "Caja / Turnos" becomes "Caja+%2F+Turnos".
     */
    fun enConstruccion(titulo: String) =
        "en_construccion/${URLEncoder.encode(titulo, "UTF-8")}"
}
