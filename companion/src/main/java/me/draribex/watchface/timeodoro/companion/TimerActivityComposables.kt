package me.draribex.watchface.timeodoro.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Object holding the button label lambdas for TimerActivity */
internal object TimerActivityComposables {

  /** Compose text for timer subtract button */
  val subtractTimeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_timer_subtract))
  }

  /** Compose text for timer add button */
  val addTimeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_timer_add)) }

  /** Compose text for short start button */
  val startShortSessionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_timer_start_short))
  }

  /** Compose text for full start button */
  val startFullSessionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_timer_start_full))
  }
}
