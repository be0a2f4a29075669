/*
 * Holds four fixed Russian button captions as composable blocks shared across recompositions.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each label is built once as an object field, so every recomposition reuses the same lambda
 * instance instead of allocating a new one.
 */
object NewsViewsLabels {

    /**
     * Typed as RowScope content, so each label can be passed straight as the content of a Material
     * button such as TextButton.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Назад")
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Обновить")
    }

    internal val markAllReadLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Отметить все прочитанными")
    }

    internal val earlierNewsLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Более ранние новости")
    }
}
