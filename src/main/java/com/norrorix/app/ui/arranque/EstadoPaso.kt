/*
 * Lists the three states a startup step can show: in progress, done or failed.
 */
package com.norrorix.app.ui.arranque

enum class EstadoPaso {
  EN_CURSO,
  LISTO,
  FALLO,
}
