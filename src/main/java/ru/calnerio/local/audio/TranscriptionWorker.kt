/*
 * Runs one transcription job under WorkManager, keyed by the "fingerprint" input. doWork hands it
 * and the optional "location" to TranscriptionWork.run on the IO dispatcher, with a callback that
 * promotes the worker to foreground using getForegroundInfo. A true result means success, false
 * asks for a retry, and other exceptions are logged and retried.
 */
package ru.calnerio.local.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.calnerio.local.MainActivity
import ru.calnerio.local.R
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.diagnostics.LogProvider

class TranscriptionWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // The same channel id is used when creating the channel and when building the
        // notification, so both must stay equal.
        val channel = "calnerio-transcription"
        // If no manager is returned, the channel is not created but the notification is still
        // built.
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(channel, "Расшифровка аудио", NotificationManager.IMPORTANCE_LOW),
        )
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val intent = PendingIntent.getActivity(
            applicationContext,
            7110,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(applicationContext, channel)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Расшифровка CalneRio")
            .setContentText("Обрабатываем сохранённые задания. Можно выключить экран.")
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
        // The constructor with a service type exists only from Android 10 (Q).
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(7110, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(7110, notification)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing fingerprint fails at once, with no retry.
        val fingerprint = inputData.getString("fingerprint") ?: return@withContext Result.failure()
        try {
            val ready = TranscriptionWork.run(
                applicationContext,
                fingerprint,
                inputData.getString("location"),
            ) {
                // TranscriptionWork.run decides whether and when to invoke this.
                setForeground(getForegroundInfo())
            }
            if (ready) Result.success() else Result.retry()
        } catch (e: CancellationException) {
            // Rethrowing keeps worker cancellation from being logged or turned into a retry.
            throw e
        } catch (e: Exception) {
            Diagnostics.begin(LogOperation.TRANSCRIPTION, LogProvider.SITE).fail(e)
            // До трёх попыток повторяем, затем сдаёмся.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
