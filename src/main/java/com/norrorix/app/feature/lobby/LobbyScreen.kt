package com.norrorix.app.feature.lobby

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

/**
 * Only MESAS uses the primary color. DOMICILIOS and CAJA RÁPIDA use onSurface at 85% alpha. All
 * three share the same padding and 11sp bold text, so the labels line up.
 */
internal val LobbyScreenLambda1: @Composable () -> Unit = {
        Text(
            "MESAS", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }

internal val LobbyScreenLambda2: @Composable () -> Unit = {
        Text(
            "DOMICILIOS", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
            fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }

internal val LobbyScreenLambda3: @Composable () -> Unit = {
        Text(
            "CAJA RÁPIDA", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
            fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }

/**
 * This renders nothing. It fills a composable slot that needs a value but shows no content.
 */
internal val LobbyScreenLambda4: @Composable () -> Unit = {}

/**
 * The RowScope receiver lets it fill Row-based content slots. The label comes from a string
 * resource, so it follows the app's localization.
 */
internal val LobbyScreenLambda5: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.comun_reintentar))
        }

internal val LobbyScreenLambda6: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.comun_reintentar))
        }
