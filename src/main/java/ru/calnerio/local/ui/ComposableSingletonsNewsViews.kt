package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each label is built once as an object field, so every recomposition reuses the same lambda
 * instance instead of allocating a new one.
 */
object NewsViewsLabels {

    internal val `lambda$478169226`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Назад")
    }

    internal val `lambda$1914100929`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Обновить")
    }

    internal val `lambda$-1302318087`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Отметить все прочитанными")
    }

    internal val `lambda$-510631328`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Более ранние новости")
    }
}
