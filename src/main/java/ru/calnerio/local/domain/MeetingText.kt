package ru.calnerio.local.domain

object MeetingText {
    /**
     * Blank parts are dropped, so append("a ", " b") gives "a", a blank line, then "b".
     */
    fun append(text: String, addition: String): String = listOf(text.trimEnd(), addition.trim()).filter { it.isNotEmpty() }.joinToString("\n\n")

    /**
     * Объединяет черновик с текущим текстом встречи. Если текущий текст лишь дополнен после исходного,
     * дописанная часть добавляется к черновику; при ином расхождении бросается исключение.
     */
    fun mergeDraft(base: String, draft: String, current: String): String =
        when {
            draft == base -> current
            current == base || draft == current -> draft
            // Accepted only when current is base plus a blank-line-joined addition, matching
            // append's separator; a blank base treats all of current as added.
            base.isBlank() || current.startsWith(base.trimEnd() + "\n\n") ->
                append(draft, current.removePrefix(base.trimEnd()))
            else -> error("Текст встречи изменился. Ваш ввод сохранён в форме; сверяйте изменения перед сохранением.")
        }
}
