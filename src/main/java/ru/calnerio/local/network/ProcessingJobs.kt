/*
 * Interprets a job-status reply. A completed job yields its result object. A queued or running job
 * throws ProcessingPendingException with a bounded delay. A failed job throws SiteException unless
 * it may be retried.
 */
package ru.calnerio.local.network

import org.json.JSONObject

object ProcessingJobs {
    /**
     * Returns a null reply, or one without "job_status", unchanged. A null result also means the
     * job is missing or its failure is retryable.
     */
    fun result(reply: JSONObject?, allowRetryFailed: Boolean = false): JSONObject? {
        if (reply == null || !reply.has("job_status")) return reply
        return when (reply.getString("job_status")) {
            "completed" -> reply.getJSONObject("result")
            "failed" -> {
                // A missing error_status counts as 503, so it is retryable when allowed.
                val statusCode = reply.optInt("error_status", 503)
                // Payment, rate-limit and unavailability failures may be retried when allowed
                if (!allowRetryFailed || statusCode !in listOf(402, 429, 503)) {
                    throw SiteException(statusCode, reply.optString("error", "Не удалось обработать файл"))
                }
                null
            }
            "missing" -> null
            "queued", "running" -> {
                val message = if (reply.getString("job_status") == "queued") "Файл принят сервером. Ожидает очереди." else "Файл обрабатывается на сервере."
                // Clamps the delay to 5..3600 with a default of 15, so 2 becomes 5 and 9000
                // becomes 3600.
                val retryAfter = reply.optLong("retry_after", 15L).coerceIn(5L, 3600L)
                throw ProcessingPendingException(message, retryAfter)
            }
            else -> throw SiteException(503, "Неизвестное состояние обработки")
        }
    }
}
