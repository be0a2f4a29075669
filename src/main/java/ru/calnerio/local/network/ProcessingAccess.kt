/*
 * Holds the provider_kind model permissions read from JSON and answers per-provider and per-kind
 * queries against them. read returns null when processingModels is absent and throws
 * IllegalStateException when values repeat, exceed the known count or fall outside known.
 */
package ru.calnerio.local.network

import org.json.JSONArray
import org.json.JSONObject

data class ProcessingAccess(val models: Set<String>) {
    /**
     * Order is fixed with yandex first: models {openai_stt, yandex_stt} and kind stt give [yandex,
     * openai].
     */
    fun providers(kind: String): List<String> =
        listOf("yandex", "openai").filter { "${it}_$kind" in models }

    fun permits(provider: String, kind: String): Boolean = "${provider}_$kind" in models

    val hasOpenAi: Boolean get() = models.any { it.startsWith("openai_") }
    val hasYandex: Boolean get() = models.any { it.startsWith("yandex_") }

    /**
     * Sorting writes the set in a stable order.
     */
    fun json(): JSONArray = JSONArray(models.sorted())

    companion object {
        val known = setOf(
            "yandex_stt", "yandex_text", "yandex_ocr",
            "openai_stt", "openai_text", "openai_ocr",
        )
        // A preset that grants all three yandex kinds.
        val yandex = ProcessingAccess(setOf("yandex_stt", "yandex_text", "yandex_ocr"))

        fun read(j: JSONObject): ProcessingAccess? {
            if (!j.has("processingModels")) return null
            val values = j.getJSONArray("processingModels")
            val list = List(values.length()) { values.getString(it) }
            check(list.size <= known.size &&
                    list.distinct().size == list.size &&
                    list.all { it in known }) {
                "Некорректные разрешения обработки"
            }
            return ProcessingAccess(list.toSet())
        }
    }
}
