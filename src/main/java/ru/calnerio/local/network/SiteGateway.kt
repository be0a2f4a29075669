/*
 * Declares the suspend calls the app makes to the site, each taking the session token except
 * login. Only login, logout, exchange and the five-argument transcribe must be implemented; every
 * other member has a default. Defaults either return null, throw SiteException with status 422 and
 * a user-facing hint, or forward a wider overload to a narrower one while dropping the extra
 * arguments. An implementation that overrides only the narrow form therefore still serves the
 * wider calls.
 */
package ru.calnerio.local.network

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Канал к сайту. Возможности, которых на сайте ещё нет, по умолчанию
 * отвечают [SiteException] с кодом 422 и подсказкой открыть сайт.
 */
interface SiteGateway {
    suspend fun login(email: String, password: String): SiteAccount

    suspend fun logout(token: String)

    /**
     * Null unless overridden, so callers cannot count on a refreshed account being returned.
     */
    suspend fun refreshAccount(token: String): SiteAccount? = null

    suspend fun exchange(token: String, changes: JSONArray): Exchange

    /** Без поддержки дельт на сайте известные версии не передаются. */
    suspend fun exchangeDelta(token: String, changes: JSONArray, knownVersions: JSONObject): Exchange =
        exchange(token, changes)

    suspend fun messages(token: String, body: JSONObject): JSONObject {
        throw SiteException(422, "Переписка пока недоступна. Откройте диалог на сайте.")
    }

    suspend fun creditHistory(token: String): JSONObject {
        throw SiteException(422, "История пока недоступна. Откройте баланс на сайте.")
    }

    suspend fun creditHistory(token: String, currency: String): JSONObject = creditHistory(token)

    suspend fun transcribe(
        token: String,
        operationId: String,
        file: File,
        durationMs: Long,
        clean: Boolean = true,
    ): JSONObject

    /** Выбор движков сайтом не поддерживается — провайдеры пропускаются. */
    suspend fun transcribe(
        token: String,
        operationId: String,
        file: File,
        durationMs: Long,
        clean: Boolean,
        speechProvider: String?,
        cleanerProvider: String?,
    ): JSONObject = transcribe(token, operationId, file, durationMs, clean)

    suspend fun ocr(token: String, operationId: String, file: File): JSONObject {
        throw SiteException(422, "На сайте ещё не подключено распознавание фотографий")
    }

    suspend fun ocr(token: String, operationId: String, file: File, provider: String?): JSONObject =
        ocr(token, operationId, file)

    suspend fun analysisQuote(token: String, inputBytes: Int): JSONObject {
        throw SiteException(422, "На сайте ещё не подключён анализ")
    }

    suspend fun analysisQuote(token: String, inputBytes: Int, purpose: String): JSONObject =
        analysisQuote(token, inputBytes)

    /**
     * For example, a call with a provider drops it, the three-argument form drops the purpose, and
     * the two-argument form throws 422 unless an implementation overrides one of them.
     */
    suspend fun analysisQuote(token: String, inputBytes: Int, purpose: String, provider: String?): JSONObject =
        analysisQuote(token, inputBytes, purpose)

    suspend fun analyze(token: String, operationId: String, payload: JSONObject): JSONObject {
        throw SiteException(422, "На сайте ещё не подключён анализ")
    }

    /**
     * Null unless overridden, so no status is reported for the operation.
     */
    suspend fun processingStatus(token: String, operationId: String): JSONObject? = null
}
