/*
 * Holds Compose content lambdas as top-level values: fixed Russian labels for buttons, input
 * fields and list entries, plus a full-width progress bar. Each receiver type decides where a
 * lambda fits: RowScope ones match button content slots, LazyItemScope ones can be passed as lazy
 * list item content, and receiver-less ones suit label or placeholder parameters. Each val is
 * initialized once, so callers share the same lambda instance across recompositions.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val messageLabel: @Composable () -> Unit = { Text("Сообщение") }

internal val askQuestionHint: @Composable () -> Unit = { Text("Напишите ваш вопрос") }

internal val loginButtonText: @Composable (RowScope.() -> Unit) = { Text("Войти в аккаунт") }

internal val nameEmailOrIdLabel: @Composable () -> Unit = { Text("Имя, e-mail или ID") }

internal val findButtonText: @Composable (RowScope.() -> Unit) = { Text("Найти") }

/**
 * No progress value is passed, so the bar animates indeterminately, and fillMaxWidth stretches it
 * across the list item's full width.
 */
internal val progressIndicatorItem: @Composable (LazyItemScope.() -> Unit) = {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

internal val noUsersFoundItem: @Composable (LazyItemScope.() -> Unit) = {
                Text("Пользователи не найдены. Измените поиск или проверьте подключение.")
            }

internal val previousButtonText: @Composable (RowScope.() -> Unit) = { Text("Предыдущие") }

internal val nextButtonText: @Composable (RowScope.() -> Unit) = { Text("Следующие") }

internal val toDialogListButtonText: @Composable (RowScope.() -> Unit) = { Text("К списку диалогов") }

internal val progressIndicatorItemAlt: @Composable (LazyItemScope.() -> Unit) = {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

/**
 * The title style is read from MaterialTheme during composition, so it follows whichever theme
 * encloses the list.
 */
internal val recentMessagesTitle: @Composable (LazyItemScope.() -> Unit) = {
                Text(
                    "Последние сообщения",
                    style = MaterialTheme.typography.titleMedium
                )
            }

internal val previousMessagesButtonText: @Composable (RowScope.() -> Unit) = { Text("Предыдущие сообщения") }
