package me.draribex.watchface.timeodoro.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Object holding the button label lambdas for MainActivity */
internal object MainActivityComposables {

  /** Compose text for open timer button */
  val openTimerLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_open_timer))
  }

  /** Compose text for show installation instructions button */
  val showInstallationInstructionsLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_show_installation_instructions))
  }

  /** Compose text for install watch face button */
  val installWatchFaceLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_install_watch_face))
  }

  /** Compose text for rate application button */
  val rateApplicationLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.button_rate_application))
  }
}
