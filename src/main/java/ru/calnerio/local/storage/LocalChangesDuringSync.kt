package ru.calnerio.local.storage

/** Локальные записи изменились, пока шёл обмен с сайтом; ответ сайта не применён. */
class LocalChangesDuringSync : IllegalStateException("Записи изменились во время синхронизации")
