package me.draribex.watchface.timeodoro

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material.Text

/**
 * Button labels (-5 / +5 / +25) used by the Timeodoro activity.
 */


internal val lambda1: @Composable BoxScope.() -> Unit = @Composable {
    // Stored as top-level vals so each label lambda is created once and shared by every caller.
    Text("-5")
}

internal val lambda2: @Composable BoxScope.() -> Unit = @Composable {
    Text("+5")
}

internal val lambda3: @Composable BoxScope.() -> Unit = @Composable {
    Text("+5")
}

internal val lambda4: @Composable BoxScope.() -> Unit = @Composable {
    Text("+25")
}
