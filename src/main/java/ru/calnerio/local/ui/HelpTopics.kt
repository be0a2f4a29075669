/*
 * Renders a fixed list of help topics as an accordion. Each title is a text button, and at most
 * one topic's text shows beneath its title at a time. The topics come from a private list of
 * title-to-text pairs and are shown in list order.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/**
 * Pairs of title and body. The title also identifies which topic is open, so two topics with the
 * same title would open and close together.
 */
private val helpTopics = listOf(
    "Где хранятся записи" to "Клиенты, записи, аудио и фотографии лежат в выбранной вами рабочей папке, зашифрованные паролем этой папки. Приложение работает без интернета.",
    "Пароль рабочей папки" to "Пароль нужен для открытия папки на другом телефоне, для восстановления из копии и для удаления записей. Восстановить забытый пароль нельзя.",
    "Вход на этом телефоне" to "При обычном входе можно использовать отпечаток, PIN или графический ключ телефона. После ухода из приложения записи скрываются, если это включено в настройках.",
    "Перенос и резервные копии" to "Скопируйте рабочую папку целиком или настройте резервные копии в папку или облако WebDAV. Копия открывается паролем исходной папки.",
    "Расшифровка и ИИ" to "Расшифровка аудио, распознавание фото и наблюдения ИИ выполняются на сайте после входа в аккаунт и расходуют кредиты.",
)

/** Static help: each topic opens its text. */
@Composable
fun HelpTopics() {
    // Holds the title of the open topic, or null when all are closed. Clicking the open title
    // closes it, and clicking another title switches to that topic.
    var open by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        helpTopics.forEach { (title, text) ->
            TextButton({ open = if (open == title) null else title }) { Text(title) }
            if (open == title) Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }
}
