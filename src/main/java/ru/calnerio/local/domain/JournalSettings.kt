/*
 * Holds journal paging, preview length, transcription flags and processing-service choices with
 * defaults; validate checks each numeric range, requires all three providers to be "yandex" or
 * "openai", and returns the same instance so it can be chained after construction or copy.
 */
package ru.calnerio.local.domain

data class JournalSettings(
    val recordsPerPage: Int = JournalPresentation.PAGE_SIZE,
    val navigationPages: Int = 10,
    val recentClients: Int = 10,
    val previewLength: Int = JournalPresentation.PREVIEW_LENGTH,
    val cleanTranscript: Boolean = false,
    val autoTranscribe: Boolean = false,
    val keepAudioAfterTranscription: Boolean = true,
    val speechProvider: String = "yandex",
    val cleanerProvider: String = "yandex",
    val photoProvider: String = "yandex"
) {
    /**
     * Each require throws IllegalArgumentException with its message, so the first bad field stops
     * validation; for example, recordsPerPage 0 or 101 fails.
     */
    fun validate(): JournalSettings {
        require(recordsPerPage in 1..100) { "Записей на странице: от 1 до 100" }
        require(navigationPages in 1..50) { "Страниц в навигации: от 1 до 50" }
        require(recentClients in 1..50) { "Последних клиентов: от 1 до 50" }
        require(previewLength in 1..5000) { "Длина превью: от 1 до 5000 символов" }
        require(
            listOf(speechProvider, cleanerProvider, photoProvider).all { it in listOf("yandex", "openai") }
        ) { "Неизвестный сервис обработки" }
        return this
    }
}
