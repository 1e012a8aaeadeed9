package com.norrorix.app.feature.registrar_persona

import com.norrorix.app.feature.actualizar_persona.FormPersona

internal object EditarCampo13Form : Function1<FormPersona, FormPersona> {
    /**
     * Negates the current credito: false becomes true, and a second call restores false.
     */
    override fun invoke(p1: FormPersona): FormPersona = p1.copy(credito = !p1.credito)
}
