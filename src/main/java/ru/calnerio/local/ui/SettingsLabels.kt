package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is a top-level val, so its lambda is built once when the file's class is initialized
 * and reused on every recomposition, not allocated per call. The RowScope receiver matches the
 * content slot of Material 3 buttons.
 */
internal val siteLoginLabel: @Composable RowScope.() -> Unit = { Text("Войти в аккаунт") }

internal val siteExpensesLabel: @Composable RowScope.() -> Unit = { Text("Расходы на сайте") }

internal val siteSubscriptionPageLabel: @Composable RowScope.() -> Unit = { Text("Абонемент, пополнение и чеки на сайте") }

internal val tariffsLabel: @Composable RowScope.() -> Unit = { Text("Тарифы") }

internal val siteLogoutLabel: @Composable RowScope.() -> Unit = { Text("Выйти из аккаунта") }

internal val refreshServicesLabel: @Composable RowScope.() -> Unit = { Text("Обновить доступные сервисы") }

internal val loginForTranscriptionLabel: @Composable RowScope.() -> Unit = { Text("Войти для расшифровки") }

internal val changeWorkFolderLabel: @Composable RowScope.() -> Unit = { Text("Сменить рабочую папку") }

internal val connectAccountLabel: @Composable RowScope.() -> Unit = { Text("Подключить аккаунт") }

internal val siteSyncSetupLabel: @Composable RowScope.() -> Unit = { Text("Настроить синхронизацию на сайте") }

internal val syncNowLabel: @Composable RowScope.() -> Unit = { Text("Проверить изменения сейчас") }

internal val restoreBeforeSyncLabel: @Composable RowScope.() -> Unit =
    { Text("Вернуться к копии до последнего обмена") }

internal val writeToAdminLabel: @Composable RowScope.() -> Unit =
    { Text("Написать администратору") }

internal val technicalDetailsLabel: @Composable RowScope.() -> Unit =
    { Text("Восстановление доступа к файлам и технические сведения") }

internal val rebuildCatalogueLabel: @Composable RowScope.() -> Unit = { Text("Перечитать рабочую папку") }

/**
 * This value and the next three form one confirmation: action label, cancel label, title and body.
 * Title and body take no RowScope receiver because they are not button content.
 */
internal val disconnectSubscriptionLabel: @Composable RowScope.() -> Unit = { Text("Убрать с телефона") }

/**
 * The three "Отмена" labels are separate values with identical text, so changing one leaves the
 * others unchanged.
 */
internal val cancelDisconnectLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val disconnectSubscriptionTitle: @Composable () -> Unit =
    { Text("Убрать подтверждение абонемента?") }

internal val disconnectSubscriptionText: @Composable () -> Unit = { Text(
        "Сохранённое подтверждение и отдельный вход для абонемента будут удалены с телефона. " +
                "Включатся бесплатные ограничения: больше 15 клиентов — без новых записей, переключение на другие папки недоступно. " +
                "Старые записи остаются доступны. Сам абонемент не отменяется; для восстановления потребуется интернет и вход в аккаунт.",
    ) }

/**
 * Same four-part set, for turning synchronization on.
 */
internal val enableSyncLabel: @Composable RowScope.() -> Unit = { Text("Включить") }

internal val cancelEnableSyncLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val enableSyncTitle: @Composable () -> Unit = { Text("Включить синхронизацию?") }

internal val enableSyncText: @Composable () -> Unit = { Text(
        "Клиенты и тексты журнала, включая супервизии и готовые ИИ-записи с их источниками и комментариями, будут храниться " +
                "также в базе сайта. Это не сквозное шифрование. Изменения и удаления передаются автоматически. " +
                "Для первого импорта лучше выбрать пустую рабочую папку. Аудио и фотографии остаются локальными.",
    ) }

/**
 * Same four-part set, for returning to the copy taken before the last exchange.
 */
internal val confirmRestoreLabel: @Composable RowScope.() -> Unit = { Text("Восстановить") }

internal val cancelRestoreLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val restoreBeforeSyncTitle: @Composable () -> Unit = { Text("Вернуться к копии до обмена?") }

internal val restoreBeforeSyncText: @Composable () -> Unit = { Text(
        "Восстановятся прежние клиенты и тексты. Аудио не удаляется. При включённой синхронизации восстановленные изменения отправятся на сайт.",
    ) }
