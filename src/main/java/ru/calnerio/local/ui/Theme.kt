/*
 * Builds the app's Material 3 light theme: lightColorScheme keeps its default colours except
 * primary, secondaryContainer and onSurfaceVariant, which take the three colours declared here,
 * and the given composable content is drawn inside that theme.
 */
package ru.calnerio.local.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's colours: Teal marks actions, SoftTeal their backgrounds, Muted secondary text. */
val Teal = Color(0xFF00796B)
val SoftTeal = Color(0xFFD3ECE8)
val Muted = Color(0xFF5F6B6A)

@Composable
fun CalneRioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Teal, secondaryContainer = SoftTeal, onSurfaceVariant = Muted),
        content = content,
    )
}
