/*
 * Holds Compose content lambdas that draw fixed Russian text, each kept as a top-level value so a
 * screen can pass it straight into a slot parameter instead of writing a new lambda at each call
 * site. The receiver type of each lambda decides where it fits: plain lambdas suit slots without a
 * scope such as dialog titles and icons, RowScope lambdas match button content,
 * TextFieldLabelScope lambdas match text field labels, and LazyItemScope lambdas go into lazy list
 * items. No state is shared; a lambda reads only the current MaterialTheme when it composes.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable

// Fixed labels and notices shared by the observation screens.

internal val overflowMenuIcon: @Composable () -> Unit = {
    Text(
        text = "⋮",
        style = MaterialTheme.typography.headlineMedium,
    )
}

internal val addSupervisionLabel: @Composable () -> Unit = {
    Text("Добавить супервизию")
}

internal val aiReviewLabel: @Composable () -> Unit = {
    Text("Посмотреть с помощью ИИ")
}

internal val historySummaryLabel: @Composable () -> Unit = {
    Text("Сводка истории")
}

internal val addOtherAiAnswerLabel: @Composable () -> Unit = {
    Text("Добавить ответ другого ИИ")
}

internal val clientPhotosLabel: @Composable () -> Unit = {
    Text("Фотографии клиента")
}

internal val shareJournalFileLabel: @Composable () -> Unit = {
    Text("Поделиться журналом · файл")
}

/**
 * The RowScope receiver lets this value be passed directly as a Material3 button's content, which
 * is a RowScope lambda; a plain lambda would not match that parameter type.
 */
internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

/**
 * TextFieldLabelScope is the receiver Material3 text fields use for their label slot, so this
 * value fits a label parameter but not button content.
 */
internal val reflectionQuestionLabel: @Composable TextFieldLabelScope.() -> Unit = {
    Text("Вопрос для рефлексии")
}

internal val continueToRecordSelectionLabel: @Composable RowScope.() -> Unit = {
    Text("Продолжить к выбору записей")
}

internal val advancedSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Дополнительные настройки")
}

internal val editQuestionLabel: @Composable RowScope.() -> Unit = {
    Text("Изменить вопрос")
}

internal val viewMaterialsLabel: @Composable RowScope.() -> Unit = {
    Text("Просмотреть материалы")
}

internal val selectedTextsLabel: @Composable TextFieldLabelScope.() -> Unit = {
    Text("Выбранные тексты")
}

internal val copyForOtherAiLabel: @Composable RowScope.() -> Unit = {
    Text("Скопировать для другой ИИ-системы")
}

internal val estimateCostLabel: @Composable RowScope.() -> Unit = {
    Text("Рассчитать стоимость")
}

/**
 * The small body style keeps this long paragraph compact inside a list item. The storage and
 * deletion terms it states are only text here, so any change to how requests are stored or deleted
 * needs this wording changed as well.
 */
internal val historyPrivacyNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "История может позволить узнать человека даже без имени. Копия запроса сохранится зашифрованно в наблюдении. На сервере файл удаляется после обработки или суток ожидания; зашифрованный результат доступен до 30 дней. Это не замена супервизии.",
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val sendAndCreateObservationLabel: @Composable RowScope.() -> Unit = {
    Text("Отправить и создать наблюдение")
}

internal val changeMeetingSelectionLabel: @Composable RowScope.() -> Unit = {
    Text("Изменить выбор встреч")
}

internal val copyPlainTextTitle: @Composable () -> Unit = {
    Text("Скопировать открытый текст?")
}

/**
 * Dialog body with no receiver, warning that the question and the chosen copy of notes reach the
 * clipboard without encryption.
 */
internal val copyPlainTextMessage: @Composable () -> Unit = {
    Text("Вопрос и выбранная копия заметок попадут в буфер обмена без шифрования. Вы сами выбираете, куда их передать. CalneRio ничего не отправит автоматически.")
}

internal val copyButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Скопировать")
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val editButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Изменить")
}

/**
 * The theme's error color makes this warning about changed or unconfirmed source records stand out
 * from neutral notices such as historyPrivacyNotice.
 */
internal val sourceChangedWarning: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Исходные записи изменены, недоступны или их прежняя версия не подтверждена. Анализ опирается на сохранённую копию; при необходимости создайте новую сводку или анализ.",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val addTextLabel: @Composable RowScope.() -> Unit = {
    Text("Добавить текст")
}

internal val retrySameRequestLabel: @Composable RowScope.() -> Unit = {
    Text("Повторить с тем же запросом и лимитом")
}

internal val myCommentLabel: @Composable TextFieldLabelScope.() -> Unit = {
    Text("Мой комментарий")
}

internal val saveCommentLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить комментарий")
}

internal val processingDetailsLabel: @Composable RowScope.() -> Unit = {
    Text("Подробности обработки и хранения")
}

/**
 * The error color marks deletion as destructive. It is read from MaterialTheme during composition,
 * so it follows theme changes.
 */
internal val deleteObservationLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Удалить наблюдение",
        color = MaterialTheme.colorScheme.error,
    )
}
