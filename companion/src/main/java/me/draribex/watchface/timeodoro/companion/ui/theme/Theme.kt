package me.draribex.watchface.timeodoro.companion.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The companion's Material 3 theme, with the library's default colours and type. */
@Composable
fun StoicTimeWatchfaceTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
