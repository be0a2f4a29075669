/*
 * Supplies fixed Russian text for a close button's RowScope content slot.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeButtonText: @Composable (RowScope.() -> Unit) = { Text("Закрыть") }
