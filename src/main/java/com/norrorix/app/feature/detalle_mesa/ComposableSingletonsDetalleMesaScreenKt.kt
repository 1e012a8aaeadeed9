/*
 * Holds reusable composable lambdas that fill the icon and content slots of the detalle_mesa
 * screen's buttons and bars. Each is an object property, so it is built once when the object is
 * first used and then shared by every caller. Labels and accessibility descriptions are read from
 * string resources during composition, so they follow the current locale.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

object ComposableSingletonsDetalleMesaScreenKt {
    /**
     * The RowScope receiver matches a Material3 Button's content slot, so this lambda can be
     * passed straight in as the button body.
     */
    internal val textoReintentar: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.comun_reintentar))
    }

    /**
     * This icon slot takes no receiver, and its contentDescription gives screen readers a spoken
     * label for the back action.
     */
    internal val iconoVolver: @Composable () -> Unit = {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = stringResource(R.string.detalle_mesa_volver_aria),
        )
    }
    /**
     * The close icon reuses the shared cancel string as its accessibility label.
     */
    internal val iconoCerrarBuscador: @Composable () -> Unit = {
        Icon(
          imageVector = Icons.Default.Close,
          contentDescription = stringResource(R.string.comun_cancelar),
        )
    }

    /**
     * The explicit 12 sp font keeps this label smaller than the default text style.
     */
    internal val textoBuscarCliente: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.detalle_mesa_buscar_cliente), fontSize = 12.sp)
    }
    /**
     * The receiving Row lays out the 18 dp icon, an 8 dp gap, then the label; the icon's null
     * contentDescription leaves the text to describe the action.
     */
    internal val contenidoCobrarYLiberar: @Composable RowScope.() -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_tarjeta), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.detalle_mesa_cobrar_liberar))
    }
}
