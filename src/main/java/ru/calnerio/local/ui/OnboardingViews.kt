package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level values are created once, so every screen passes the same lambda instance. The RowScope
 * receiver matches the content slot of Material3 Button, OutlinedButton and TextButton.
 */
internal val startWorkButton: @Composable RowScope.() -> Unit = { Text("Начать работу") }

internal val tryExampleOutlinedButton: @Composable RowScope.() -> Unit = {
    Text(
        "Попробовать на примере",
    )
}

internal val openOwnRecordsTextButton: @Composable RowScope.() -> Unit = { Text("Открыть свои записи") }

internal val chooseWorkFolderTextButton: @Composable RowScope.() -> Unit = { Text("Выбрать рабочую папку") }

internal val backTextButton: @Composable RowScope.() -> Unit = { Text("Назад") }

internal val returnToMainFolderTextButton: @Composable RowScope.() -> Unit = { Text("Вернуться в основную папку") }

internal val continueButton: @Composable RowScope.() -> Unit = { Text("Продолжить") }

/**
 * There is no RowScope receiver here because this type fits the label and placeholder slots of
 * Material3 text fields, not button content.
 */
internal val workFolderPasswordText: @Composable () -> Unit = { Text("Пароль рабочей папки") }

internal val repeatPasswordText: @Composable () -> Unit = { Text("Повторите пароль") }

internal val showPasswordTextButton: @Composable RowScope.() -> Unit = { Text("Показать пароль") }

internal val quickLoginTextButton: @Composable RowScope.() -> Unit = { Text("Быстрый вход через защиту телефона") }

internal val tryExampleTextButton: @Composable RowScope.() -> Unit = { Text("Попробовать на примере") }

internal val subscriptionTextButton: @Composable RowScope.() -> Unit = { Text("Абонемент") }

internal val helpTextButton: @Composable RowScope.() -> Unit = { Text("Помощь") }
