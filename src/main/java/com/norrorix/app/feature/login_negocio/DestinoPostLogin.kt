package com.norrorix.app.feature.login_negocio

/** A dónde lleva un login terminado. */
enum class DestinoPostLogin { LOBBY, PANEL_PLATAFORMA }
