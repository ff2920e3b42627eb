/*
 * Composable labels drawn inside Box-scoped buttons. Each lambda shows one fixed step string as a
 * Text.
 */
package me.draribex.watchface.timeodoro

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Text

/**
 * Button labels (-5 / +5 / +25) used by the Timeodoro activity.
 */


internal val subtractTimeLabel: @Composable BoxScope.() -> Unit = @Composable {
    Text("-5")
}

internal val addTimeLabel: @Composable BoxScope.() -> Unit = @Composable {
    Text("+5")
}

/**
 * Shows the same "+5" text as addTimeLabel, but is a separate value for a different button.
 */
internal val startShortSessionLabel: @Composable BoxScope.() -> Unit = @Composable {
    Text("+5")
}

internal val startFullSessionLabel: @Composable BoxScope.() -> Unit = @Composable {
    Text("+25")
}
