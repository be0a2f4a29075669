/*
 * Holds the button and title texts of the journal export dialogs as ready composable lambdas. They
 * are created once in an object, so every use passes the same instance. Most take a RowScope
 * receiver so they fit straight into a TextButton's content slot.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label lambdas for the journal export dialogs and buttons.
@Suppress("unused")
object JournalExportViewsLabels {
    /**
     * Used on the export dialog's close button.
     */
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * Unlike the other labels, this one has no RowScope receiver, so it fits a slot that takes a
     * plain composable.
     */
    internal val placementTitle: @Composable () -> Unit = {
        Text(text = "Место в журнале")
    }

    internal val byEntryDateButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "По дате записи")
    }

    /**
     * Same "Закрыть" text as the first value, but kept as a separate instance with its own name.
     */
    internal val closePlacementButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * Labels the button that puts every entry of the export list back into the selection.
     */
    internal val selectAllButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Все встречи и супервизии")
    }

    internal val clearSelectionButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Снять выбор")
    }

    /**
     * Labels the button that opens the unencrypted-file warning rather than sharing at once.
     */
    internal val shareFileButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Поделиться файлом")
    }

    /**
     * Confirm button of that warning; the cancel label below dismisses it.
     */
    internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Продолжить")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * A plain composable, not a RowScope one. It asks the user to confirm passing on an
     * unencrypted file.
     */
    internal val unencryptedFileTitle: @Composable () -> Unit = {
        Text(text = "Передать незашифрованный файл?")
    }
}
