package ru.calnerio.local.storage

import ru.calnerio.local.domain.Meeting

/** Несохранённая форма редактора встречи и текст, с которого редактор начал. */
data class EditorDraft(val meeting: Meeting, val baseText: String)
