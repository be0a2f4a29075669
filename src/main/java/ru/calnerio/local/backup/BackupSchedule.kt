package ru.calnerio.local.backup

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Runs BackupWorker for the active profile every `days` days; 0 days turns it off. */
object BackupSchedule {
    const val WORK = "calnerio-backup"

    fun configure(context: Context, config: BackupConfig) {
        val manager = WorkManager.getInstance(context)
        if (config.days == 0) {
            manager.cancelUniqueWork(WORK)
            return
        }
        val network = if (config.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
        val request = PeriodicWorkRequestBuilder<BackupWorker>(config.days.toLong(), TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
            .setInputData(workDataOf("source" to config.source))
            .build()
        manager.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
    }
}
