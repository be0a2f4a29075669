package ru.calnerio.local.backup

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ru.calnerio.local.diagnostics.DiagnosticTrace
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.RecordCodec
import ru.calnerio.local.storage.StoredFile
import ru.calnerio.local.storage.VaultCrypto
import ru.calnerio.local.storage.VaultRepository

/**
 * Создаёт, перечисляет и восстанавливает зашифрованные копии архива в удалённом хранилище.
 */
class BackupEngine(
    private val context: Context,
    private val retryPause: suspend (Long) -> Unit = { delay(it) },
) {

    suspend fun create(
        c: BackupConfig,
        repository: VaultRepository,
        status: (String) -> Unit,
        cloudOverride: CloudStore? = null,
        sourceOverride: ArchiveStore? = null,
    ) {
        withContext(Dispatchers.IO) {
        DiagnosticTrace.write("backup", "session.begin", mapOf("kind" to "create"))
        DiagnosticTrace.withSpan("backup", "session", "component" to "engine") {
        val limiter = SpeedLimiter(c.uploadLimitBytesPerSecond)
        val cloud = cloudOverride ?: c.toCloudStore()
        val key = BackupPassword.key(c.password, c.id)
        val remotePackages = cloud.list(c.remoteFolder, ".tar.enc")
        val manifests = remotePackages.filter {
            it.name.endsWith("_b6.manifest.json.enc")
        }
        manifests.forEach { manifest ->
            val bytes = BackupFormat.decryptBytes(
                remoteHash = manifest.name.replace(".enc", "").substringBeforeLast(".json")
                    .substringAfterLast('.'),
                input = cloud.open(manifest),
                key = key,
                config = c,
            )
            val parsed = BackupFormat.readManifest(bytes, key, c)
            // Every existing manifest must decrypt and carry a config equal to this one. Any
            // mismatch aborts before anything is captured or uploaded.
            check(parsed.config == c) { "Конфигурация архива отличается" }
        }
        // Unparsable manifest names are skipped. The new copy starts where the latest one ended,
        // or at 0 when there is none.
        val previousTo = manifests
            .mapNotNull { runCatching { BackupFormat.manifestTo(it.name) }.getOrNull() }
            .maxOrNull()
            ?: 0L
        val now = System.currentTimeMillis()
        // Rounds down to the UTC midnight and adds one day, so `to` is the next midnight. For
        // example, 1_700_000_000_000 becomes 1_699_920_000_000 and then 1_700_006_400_000.
        val created = now / 86_400_000 * 86_400_000 + 86_400_000
        // Both publishers share this deadline, which is the current time plus HOT_COOLDOWN_MILLIS.
        val previousPackageLimit = System.currentTimeMillis().also {
            status("Единая пауза 30 секунд перед бэкапом")
        } + BackupFormat.HOT_COOLDOWN_MILLIS
        CloudPublisher(cloud, c, limiter = limiter, deadlineMillis = previousPackageLimit)
            .settleReferences(previousTo)
        status("Шифруем архив")
        var capture: VaultRepository.EncryptedCapture? = null
        try {
            currentCoroutineContext().ensureActive()
            capture = DiagnosticTrace.withSpan("backup", "capture", "component" to "engine") {
                repository.captureEncrypted(
                    sourceOverride ?: FolderArchiveStore(context, Uri.parse(c.source))
                )
            }
            DiagnosticTrace.write("backup", "capture.ready")
            val finalManifest = BackupFormat.buildManifest(
                staging = requireNotNull(capture.staging),
                // Вложения идут раньше клиентов, клиенты раньше встреч
                records = capture.records.sortedWith(
                    compareBy<StoredFile> {
                        // Keys 0, 1 and 2 put all other records before clients and clients before
                        // meetings. sortedWith is stable, so order within a group is kept.
                        when {
                            it.name.endsWith(".md.enc") -> 2
                            it.name.endsWith(".client.enc") -> 1
                            else -> 0
                        }
                    },
                ),
                config = c,
                from = previousTo,
                to = created,
            )
            // Chunking uses name order, not the order passed to buildManifest.
            val packages = BackupFormat.chunkRecords(finalManifest.entries.sortedBy { it.name }).toMutableList()
            // The package list always ends with one empty package after the record chunks.
            packages += listOf(emptyList())
            CloudPublisher(cloud, c, limiter = limiter, deadlineMillis = previousPackageLimit, retryPause = retryPause)
                .publish(
                    key = key,
                    staging = capture.staging,
                    manifest = finalManifest,
                    packages = packages,
                    status = status,
                )
        } finally {
            // Runs even when the coroutine is cancelled. Capture stays null if captureEncrypted
            // threw, so release is skipped.
            capture?.let { withContext(NonCancellable) { repository.releaseCapture(it) } }
        }
        }
        }
    }

    suspend fun snapshots(config: BackupConfig, cloudOverride: CloudStore? = null): List<String> =
        withContext(Dispatchers.IO) {
            DiagnosticTrace.withSpan("backup", "session.list", "component" to "engine") {
            (cloudOverride ?: config.toCloudStore()).list(config.remoteFolder, ".tar.enc")
                .mapNotNull { it.name.removePrefix(BackupFormat.SNAPSHOT_PREFIX)
                    .removeSuffix(BackupFormat.SNAPSHOT_SUFFIX).takeIf { value -> value != it.name } }
                .sorted()
            }
        }

    suspend fun restore(
        config: BackupConfig,
        name: String,
        password: CharArray,
        target: ArchiveStore,
        status: (String) -> Unit,
        cloudOverride: CloudStore? = null,
        admitHeader: ((ByteArray) -> Unit)? = null,
    ) {
        withContext(Dispatchers.IO) {
        DiagnosticTrace.withSpan("backup", "session.restore", "component" to "engine") {
        val cloud = cloudOverride ?: config.toCloudStore()
        val key = BackupPassword.open(password, config)
        status("Собираем восстановленный архив")
        val prepared = BackupFormat.prepare(
            target = target, cloud = cloud, config = config, key = key,
            snapshotName = name, failIncomplete = true, cleanStaging = true, requireHidden = false,
            admitHeader = admitHeader, onHeaderReady = false,
        ) ?: throw IncompleteBackupException("Восстановление остановлено")
        val opened = prepared.opened
        val staging = requireNotNull(prepared.staging)
        try {
            status("Проверяем записи архива")
            validateRecords(opened, staging)
            status("Записываем записи в локальный архив")
            VaultRepository(target).replaceFromBackup(
                staging = staging,
                manifest = opened.manifest,
                maxKeyring = opened.manifest.keyring,
                activeSalt = opened.activeBytes,
                replaceKeyring = {},
            )
        } finally {
            // Staging is removed whether validation and replacement succeed or throw.
            staging.deleteRecursively()
        }
        }
        }
    }

    private fun validateRecords(opened: BackupFormat.Opened, staging: File) {
        val entries = opened.manifest.entries.associateBy { it.name }
        val clients =
            opened.manifest.entries.filter { it.name.endsWith(".client.enc") }.map {
                RecordCodec.readClient(
                    VaultCrypto.decrypt(File(staging, it.hash).readBytes(), opened.key)
                )
            }.groupBy { it.id }.mapValues { (_, versions) -> versions.maxBy { it.revision } }
        val meetings =
            opened.manifest.entries.filter { it.name.endsWith(".md.enc") }.map {
                RecordCodec.readMeeting(
                    VaultCrypto.decrypt(File(staging, it.hash).readBytes(), opened.key)
                )
            }.groupBy { it.id }.mapValues { (_, versions) -> versions.maxBy { it.revision } }
        // Deleted meetings are not checked. Live ones need their client among the latest client
        // versions and every audio, photo and thumbnail name among the entry names.
        meetings.values.filterNot { it.deleted }.forEach { meeting ->
            requireNotNull(clients[meeting.clientId]) { "В копии отсутствует клиент встречи" }
            (meeting.audioReflections.map { it.fileName } +
                meeting.photos.flatMap { listOf(it.fileName, it.thumbnailName) })
                .forEach {
                    require(it in entries) { "В копии отсутствует вложение встречи" }
                }
        }
    }

    companion object {
        private val gate = Mutex()

        /**
         * Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
         */
        private fun ByteArray.hex(): String = joinToString(separator = "") { "%02x".format(it) }

        /**
         * Reads in 64 KiB blocks. It fails as soon as the stream exceeds expected and again at the
         * end if it is shorter.
         */
        private fun digest(input: InputStream, expected: Long): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                require(total <= expected)
                digest.update(buffer, 0, read)
            }
            require(total == expected) { "Файл копии обрезан" }
            return digest.digest().hex()
        }

        private object Discard : OutputStream() {
            override fun write(b: Int) = Unit
            override fun write(b: ByteArray, off: Int, len: Int) = Unit
        }
    }
}
