package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is a top-level val, so its lambda is built once when the file's class is initialized
 * and reused on every recomposition, not allocated per call. The RowScope receiver matches the
 * content slot of Material 3 buttons.
 */
internal val settingsHubLambda1: @Composable RowScope.() -> Unit = { Text("Войти в аккаунт") }

internal val settingsHubLambda2: @Composable RowScope.() -> Unit = { Text("Расходы на сайте") }

internal val settingsHubLambda3: @Composable RowScope.() -> Unit = { Text("Абонемент, пополнение и чеки на сайте") }

internal val settingsHubLambda4: @Composable RowScope.() -> Unit = { Text("Тарифы") }

/**
 * This value and the next three form one confirmation: action label, cancel label, title and body.
 * Title and body take no RowScope receiver because they are not button content.
 */
internal val settingsHubLambda5: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }

internal val settingsHubLambda6: @Composable RowScope.() -> Unit = { Text("Обновить доступные сервисы") }

/**
 * Same four-part set, for turning synchronization on.
 */
internal val settingsHubLambda7: @Composable RowScope.() -> Unit = { Text("Войти для расшифровки") }

internal val settingsHubLambda8: @Composable RowScope.() -> Unit = { Text("Сменить рабочую папку") }

/**
 * Same four-part set, for returning to the copy taken before the last exchange.
 */
internal val settingsHubLambda9: @Composable RowScope.() -> Unit = { Text("Подключить аккаунт") }

internal val settingsHubLambda10: @Composable RowScope.() -> Unit = { Text("Настроить синхронизацию на сайте") }

internal val settingsHubLambda11: @Composable RowScope.() -> Unit = { Text("Проверить изменения сейчас") }

internal val settingsHubLambda12: @Composable RowScope.() -> Unit =
    { Text("Вернуться к копии до последнего обмена") }

internal val settingsHubLambda13: @Composable RowScope.() -> Unit =
    { Text("Написать администратору") }

internal val settingsHubLambda14: @Composable RowScope.() -> Unit =
    { Text("Восстановление доступа к файлам и технические сведения") }

internal val settingsHubLambda15: @Composable RowScope.() -> Unit = { Text("Перечитать рабочую папку") }

internal val settingsHubLambda16: @Composable RowScope.() -> Unit = { Text("Убрать с телефона") }

/**
 * The three "Отмена" labels are separate values with identical text, so changing one leaves the
 * others unchanged.
 */
internal val settingsHubLambda17: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val settingsHubLambda18: @Composable () -> Unit =
    { Text("Убрать подтверждение абонемента?") }

internal val settingsHubLambda19: @Composable () -> Unit = { Text(
        "Сохранённое подтверждение и отдельный вход для абонемента будут удалены с телефона. " +
                "Включатся бесплатные ограничения: больше 15 клиентов — без новых записей, переключение на другие папки недоступно. " +
                "Старые записи остаются доступны. Сам абонемент не отменяется; для восстановления потребуется интернет и вход в аккаунт.",
    ) }

internal val settingsHubLambda20: @Composable RowScope.() -> Unit = { Text("Включить") }

internal val settingsHubLambda21: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val settingsHubLambda22: @Composable () -> Unit = { Text("Включить синхронизацию?") }

internal val settingsHubLambda23: @Composable () -> Unit = { Text(
        "Клиенты и тексты журнала, включая супервизии и готовые ИИ-записи с их источниками и комментариями, будут храниться " +
                "также в базе сайта. Это не сквозное шифрование. Изменения и удаления передаются автоматически. " +
                "Для первого импорта лучше выбрать пустую рабочую папку. Аудио и фотографии остаются локальными.",
    ) }

internal val settingsHubLambda24: @Composable RowScope.() -> Unit = { Text("Восстановить") }

internal val settingsHubLambda25: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val settingsHubLambda26: @Composable () -> Unit = { Text("Вернуться к копии до обмена?") }

internal val settingsHubLambda27: @Composable () -> Unit = { Text(
        "Восстановятся прежние клиенты и тексты. Аудио не удаляется. При включённой синхронизации восстановленные изменения отправятся на сайт.",
    ) }
