/*
 * An IOException carrying the cloud's HTTP status, with a user-facing message; other codes show
 * the number.
 */
package ru.calnerio.local.backup

import java.io.IOException

class CloudHttpException(val status: Int) : IOException(
    when (status) {
        401, 403 -> "Облако отказало в доступе. Проверьте логин и пароль приложения."
        404 -> "Файл в облаке не найден."
        507 -> "В облаке недостаточно места."
        else -> "Облако: ошибка HTTP $status"
    }
)
