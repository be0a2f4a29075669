package ru.calnerio.local

import android.app.Application
import ru.calnerio.local.analytics.UsageTelemetry
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.network.SiteApi
import ru.calnerio.local.network.SiteGateway
import ru.calnerio.local.storage.VaultRepository

/**
 * The application named in the manifest. It holds the one working-folder repository that
 * MemoViewModel, RecordingService, TranscriptionWork and BackupWorker share, and the site
 * gateway background transcription uses.
 */
class MemoApplication : Application() {
    // Created on first use, once the application context is attached.
    val repository: VaultRepository by lazy { VaultRepository(this) }
    val transcriptionGateway: SiteGateway by lazy { SiteApi() }

    override fun onCreate() {
        super.onCreate()
        Diagnostics.initialize(this)
        UsageTelemetry.initialize(this)
    }
}
