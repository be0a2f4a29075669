/*
 * Runs cloud reads and uploads with up to three attempts. Between attempts it pauses 2 s and then
 * 5 s through an injectable pause, and it reports progress through a status callback and transfer
 * events. retryableCloudFailure sorts errors into transient ones and ones that fail at once. retry
 * wraps any call, and read uses it to open and consume a named stream. upload puts the file, then
 * reads it back to check its size and SHA-256. It only sends the file again after a mismatch or a
 * 404. Cancellation is checked before and after each step.
 */
package ru.calnerio.local.backup

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

fun retryableCloudFailure(error: Exception): Boolean = when {
    error is CancellationException -> false
    error is CloudHttpException -> error.status in setOf(
        HttpURLConnection.HTTP_CLIENT_TIMEOUT,
        429,
        HttpURLConnection.HTTP_INTERNAL_ERROR,
        HttpURLConnection.HTTP_BAD_GATEWAY,
        HttpURLConnection.HTTP_UNAVAILABLE,
        HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
    )
    // FileNotFoundException is an IOException, so this branch must come before the else or it
    // would be retried.
    error is SSLException || error is ProtocolException || error is FileNotFoundException -> false
    else -> error is IOException
}

class CloudTransfers(
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val onEvent: (CloudTransferEvent, attempt: Int) -> Unit = { _, _ -> },
) {
    // Milliseconds: index 0 precedes the second attempt and index 1 the third, so three attempts
    // need exactly two entries.
    private val delays = listOf(2_000L, 5_000L)

    // attempt is 1-based: the pause before attempt N + 1 uses delays[N - 1]
    private suspend fun waitForRetry(attempt: Int, label: String, status: (String) -> Unit) {
        currentCoroutineContext().ensureActive()
        val nextAttempt = attempt + 1
        onEvent(CloudTransferEvent.RETRY, nextAttempt)
        // For example, attempt 1 gives 2000 / 1000 = 2 s and the message "повтор 2/3".
        val seconds = delays[attempt - 1] / 1_000L
        status("$label · временный сбой, повтор $nextAttempt/3 через $seconds с")
        pause(delays[attempt - 1])
    }

    suspend fun <T> retry(label: String, status: (String) -> Unit, block: () -> T): T {
        repeat(3) { attempt ->
            currentCoroutineContext().ensureActive()
            try {
                // Checking again after block keeps a result produced during cancellation from
                // being returned.
                return block().also { currentCoroutineContext().ensureActive() }
            } catch (error: Exception) {
                // attempt is 0-based here, so 2 is the third try, which is rethrown without a
                // further pause.
                if (!retryableCloudFailure(error) || attempt == 2) {
                    throw error
                }
                waitForRetry(attempt + 1, label, status)
            }
        }
        // Each pass either returns or throws, so the loop never ends normally.
        error("Unreachable")
    }

    suspend fun <T> read(
        cloud: CloudStore,
        name: String,
        label: String,
        status: (String) -> Unit,
        block: (InputStream) -> T,
    ): T = retry(label, status) { cloud.read(name).use(block) }

    suspend fun upload(
        cloud: CloudStore,
        name: String,
        file: File,
        label: String,
        status: (String) -> Unit,
        expectedHash: String? = null,
    ) {
        val size = file.length()
        // Passing expectedHash skips reading the local file.
        val digest = expectedHash ?: file.inputStream().use(::checksum)
        // Requires 64 lowercase hex characters, the form hex() produces; an uppercase hash fails
        // with IllegalArgumentException.
        require(digest.matches(Regex("[a-f0-9]{64}")))
        // Becomes the cause of the final exception, so it holds the latest reason verification
        // failed.
        var lastFailure: Exception = IOException("Не удалось подтвердить файл в облаке.")
        var shouldUpload = true
        var retried = false
        repeat(3) { attempt ->
            currentCoroutineContext().ensureActive()
            if (shouldUpload) {
                status("$label · отправка файла")
                try {
                    cloud.put(name, file)
                } catch (error: Exception) {
                    // A transient put failure is swallowed, and the read-back below decides
                    // whether the file arrived anyway.
                    if (!retryableCloudFailure(error)) throw error
                    retried = true
                }
                // Cleared so that later attempts only verify, unless a mismatch or a 404 sets it
                // again.
                shouldUpload = false
            }
            currentCoroutineContext().ensureActive()
            val verificationAttempt = attempt + 1
            onEvent(CloudTransferEvent.VERIFY, verificationAttempt)
            status("$label · проверка файла в облаке")
            try {
                val matches = cloud.read(name).use { matches(it, size, digest) }
                currentCoroutineContext().ensureActive()
                if (matches) {
                    // RECOVERED is reported only when success follows a failed put or an earlier
                    // failed check.
                    if (retried) onEvent(CloudTransferEvent.RECOVERED, verificationAttempt)
                    return
                }
                lastFailure = IOException("Загруженный файл не прошёл проверку целостности.")
                shouldUpload = true
            } catch (error: Exception) {
                lastFailure = error
                // The file is missing in the cloud, so it is sent again on the next attempt
                if (error is CloudHttpException && error.status == HttpURLConnection.HTTP_NOT_FOUND) {
                    shouldUpload = true
                } else if (!retryableCloudFailure(error)) {
                    throw error
                }
            }
            retried = true
            // No pause follows the third check; control falls through to the final throw.
            if (attempt < 2) {
                waitForRetry(verificationAttempt, label, status)
            }
        }
        throw IOException("Не удалось подтвердить файл в облаке после трёх проверок. Новая копия не завершена.", lastFailure)
    }

    // Stops reading as soon as the stream is longer than expected
    private fun matches(input: InputStream, expectedSize: Long, expectedHash: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        var size = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            size += count
            // Bails out once the cloud copy exceeds the local size, so an oversized file is never
            // fully hashed.
            if (size > expectedSize) return false
            digest.update(buffer, 0, count)
        }
        return size == expectedSize && digest.digest().hex() == expectedHash
    }

    private fun checksum(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
        return digest.digest().hex()
    }

    // Negative bytes format as unsigned, so -1 becomes ff and every byte yields two digits.
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
