package me.draribex.watchface.timeodoro.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Object holding the button label lambdas for TimerActivity */
internal object TimerActivityComposables {

  /** Compose text for timer subtract button */
  val lambda1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_timer_subtract))
  }

  /** Compose text for timer add button */
  val lambda2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_timer_add)) }

  /** Compose text for short start button */
  val lambda3: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_timer_start_short))
  }

  /** Compose text for full start button */
  val lambda4: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_timer_start_full))
  }
}
