/*
 * Runs one cloud backup as a WorkManager job on the IO dispatcher. It loads the backup
 * configuration, either the default one or the one named by the "source" input key, and moves the
 * job into the foreground with a notification the user can cancel. It then runs
 * BackupEngine.create and records progress and the outcome through BackupPreferences.statusFor.
 * The config is kept in currentConfig, outside the try block, so the failure paths can still write
 * status for it. Failures are sorted into permanent and transient ones, and only transient ones
 * are returned as retry.
 */
package ru.calnerio.local.backup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.FileNotFoundException
import java.net.ProtocolException
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calnerio.local.MemoApplication
import ru.calnerio.local.R
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation

class BackupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    /** Ongoing notification with a cancel action, shown while the backup runs in the foreground. */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this safely runs on every call.
        val channelId = "calnerio-backup"
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(channelId, "Резервные копии", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Резервная копия CalneRio")
            .setContentText("Зашифрованные файлы сохраняются в выбранное облако")
            .setOngoing(true)
            .addAction(
                0,
                "Отменить",
                WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
            )
            .build()
        // From Android Q the foreground service must declare a type, so data sync is given there;
        // older versions take none.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(7106, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(7106, notification)
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val preferences = BackupPreferences(applicationContext)
        Diagnostics.state(
            LogOperation.BACKUP,
            mapOf(LogMetric.ATTEMPT to runAttemptCount.toLong()) + Diagnostics.networkMetrics(applicationContext)
        )
        // This stays null if reading the config throws, and in that case neither catch block
        // writes a status.
        var currentConfig: BackupConfig? = null
        try {
            val source = inputData.getString("source")
            // A "source" input picks that source's config; without one, the default stored config
            // is used.
            val config = if (source == null) preferences.read() else preferences.readForSource(source)
            currentConfig = config
            if (config == null) return@withContext Result.failure()
            // A missing config or an empty source fails at once without a retry, because retrying
            // cannot change either.
            if (config.source.isEmpty()) return@withContext Result.failure()
            setForeground(getForegroundInfo())
            val repository = (applicationContext as MemoApplication).repository
            var lastProgressSaved = 0L
            val engine = BackupEngine(applicationContext)
            engine.create(config, repository, { progress ->
                val now = SystemClock.elapsedRealtime()
                // Messages starting with "Копирование:" are saved at most every 250 ms, and all
                // other messages always. Example: after a save at 1000 ms, a copy message at 1100
                // is dropped and one at 1250 is saved.
                if (now - lastProgressSaved >= 250 || !progress.startsWith("Копирование:")) {
                    preferences.statusFor(config, progress)
                    lastProgressSaved = now
                }
            })
            // The completion time is stored in ISO-8601 form through Instant.toString.
            preferences.statusFor(
                config,
                "Копия сохранена; новые файлы проверены",
                Instant.now().toString()
            )
            Result.success()
        } catch (cancelled: CancellationException) {
            currentConfig?.let { config ->
                preferences.statusFor(
                    config,
                    "Копирование прервано. Повторите его перед ручным переносом папки."
                )
            }
            // Rethrowing lets the coroutine finish as cancelled instead of reporting success or
            // failure.
            throw cancelled
        } catch (error: Exception) {
            // HTTP errors that are not retryable, TLS and protocol errors, missing files and bad
            // arguments count as permanent. Bad arguments include the size limit in readLimited
            // and a rejected WebDAV document.
            val permanent = error is CloudHttpException && !retryableCloudFailure(error) ||
                error is SSLException ||
                error is ProtocolException ||
                error is FileNotFoundException ||
                error is IllegalArgumentException
            // Only transient failures are retried, and only during the first two attempts.
            val willRetry = runAttemptCount < 2 && !permanent
            currentConfig?.let { config ->
                preferences.statusFor(
                    config,
                    "Не удалось сохранить копию: ${error.message ?: "ошибка подключения"}" +
                        if (willRetry) {
                            " Повторим автоматически; завершённые копии не изменялись."
                        } else {
                            ""
                        }
                )
            }
            if (willRetry) Result.retry() else Result.failure()
        }
    }
}
