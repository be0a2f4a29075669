package ru.calnerio.local.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this label can be passed
 * directly as a button's content. A plain () -> Unit would not fit that parameter.
 */
internal val diagnosticsButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Диагностика")
}

/**
 * Without a receiver, this lambda fits the title and text slots of an AlertDialog, which take ()
 * -> Unit.
 */
internal val diagnosticsTitle: @Composable () -> Unit = { Text("Диагностика") }

internal val shareJournalLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Поделиться журналом")
}

internal val clearJournalLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Очистить журнал")
}

internal val closeLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Закрыть")
}

internal val shareDiagnosticsQuestion: @Composable () -> Unit = { Text("Поделиться диагностикой?") }

/**
 * The strings are written inline rather than read from resources, so they stay Russian whatever
 * the device locale is.
 */
internal val shareDiagnosticsDescription: @Composable () -> Unit = {
    Text(
        "Будет подготовлен текстовый файл с техническими событиями. Он содержит " +
            "модель телефона, время операций и количество файлов, но не содержимое " +
            "ваших записей. Вы сами выберете, кому отправить файл. После ошибки " +
            "отправляйте журнал как можно скорее; также напишите, что делали в приложении.",
    )
}

internal val prepareFileLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Подготовить файл")
}

internal val cancelLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Отмена")
}

internal val clearLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Очистить")
}

internal val cancelButtonLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Отмена")
}

internal val clearJournalQuestion: @Composable () -> Unit = { Text("Очистить журнал?") }

internal val clearJournalDescription: @Composable () -> Unit = {
    Text(
        "Удалятся только технические события и подготовленный файл диагностики. " +
            "Клиенты, записи и вложения не изменятся.",
    )
}
