package com.norrorix.app.core.network

/**
 * Claves de eventos y módulos que la app consulta. [puede] y [tieneModulo] solo leen lo que se
 * guardó con [recordar] y [recordarModulos].
 */
object Permisos {
    // Pedidos de mesa / módulo de mesas
    const val PRECIO_ESPECIAL = "pedido_precio_especial"
    /**
     * Values are compared verbatim against the stored sets, so changing one makes puede or
     * tieneModulo return false for it.
     */
    const val COBRAR_MESAS = "mesas_cobrar"
    const val ADMINISTRAR_MESAS = "mesas_administrar"

    // Pedidos
    const val ANULAR_CONFIRMADO = "pedido_anular_confirmado"

    // Caja rápida / tablero de domicilios
    const val VER_CAJA_RAPIDA = "caja_rapida_ver"
    const val COBRAR_CAJA_RAPIDA = "caja_rapida_cobrar"
    const val GESTIONAR_CAJA_RAPIDA = "caja_rapida_gestionar"
    const val VER_DOMICILIOS = "domicilios_ver"
    const val COBRAR_DOMICILIOS = "domicilios_cobrar"
    const val GESTIONAR_DOMICILIOS = "domicilios_gestionar"

    // Módulos de la comunidad
    const val MODULO_CUENTAS_POR_COBRAR = "cuentas_por_cobrar"
    /**
     * Module keys are checked with tieneModulo, not puede, because they live in a separate set.
     */
    const val MODULO_PAGO_ANTICIPADO = "pago_anticipado"
    const val MODULO_COMANDAS_DIGITALES = "comandas_digitales"
    const val MODULO_DOMICILIOS = "domicilios"

    // Menú
    const val GESTIONAR_LICENCIAS = "licencias_gestionar"

    // Reportes
    const val VER_REPORTE_VENTAS = "reporte_ventas_ver"
    const val VER_TERCEROS = "terceros_ver"

    /** Eventos permitidos. */
    @Volatile private var eventos: Set<String> = emptySet()

    /** Módulos que la comunidad tiene. */
    @Volatile private var modulos: Set<String> = emptySet()

    /** Guarda los eventos permitidos. */
    fun recordar(nuevos: Collection<String>) {
        // This replaces the previous set rather than merging into it. toSet copies, so later
        // changes to the caller's collection have no effect.
        eventos = nuevos.toSet()
    }

    /** Guarda los módulos de la comunidad. */
    fun recordarModulos(nuevos: Collection<String>) {
        modulos = nuevos.toSet()
    }

    /** ¿Está permitido este evento? Sin eventos guardados responde que no. */
    fun puede(clave: String): Boolean = clave in eventos

    /** ¿La comunidad tiene este módulo? */
    fun tieneModulo(clave: String): Boolean = clave in modulos

    /** Borra los eventos y módulos guardados. */
    fun olvidar() {
        // The two writes are separate. A reader between them can see empty events alongside the
        // old modules.
        eventos = emptySet()
        modulos = emptySet()
    }
}
