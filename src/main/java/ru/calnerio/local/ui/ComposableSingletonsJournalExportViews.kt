package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label lambdas for the journal export dialogs and buttons.
@Suppress("unused")
object JournalExportViewsLabels {
    internal val `lambda$-710982610`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * Unlike the other labels, this one has no RowScope receiver, so it fits a slot that takes a
     * plain composable.
     */
    internal val `lambda$-940428793`: @Composable () -> Unit = {
        Text(text = "Место в журнале")
    }

    internal val `lambda$-1640151788`: @Composable RowScope.() -> Unit = {
        Text(text = "По дате записи")
    }

    /**
     * Same "Закрыть" text as the first value, but kept as a separate instance with its own name.
     */
    internal val `lambda$-710935623`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val `lambda$759586018`: @Composable RowScope.() -> Unit = {
        Text(text = "Все встречи и супервизии")
    }

    internal val `lambda$1757146891`: @Composable RowScope.() -> Unit = {
        Text(text = "Снять выбор")
    }

    internal val `lambda$-1009365302`: @Composable RowScope.() -> Unit = {
        Text(text = "Поделиться файлом")
    }

    internal val `lambda$-462988812`: @Composable RowScope.() -> Unit = {
        Text(text = "Продолжить")
    }

    internal val `lambda$-52378446`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * A plain composable, not a RowScope one. It asks the user to confirm passing on an
     * unencrypted file.
     */
    internal val `lambda$1261966093`: @Composable () -> Unit = {
        Text(text = "Передать незашифрованный файл?")
    }
}
