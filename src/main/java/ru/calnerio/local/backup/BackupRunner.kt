/*
 * Runs one incremental backup of a captured vault folder to a cloud store while holding the shared
 * BackupEngine.gate lock. backupCreateStep builds a BackupRunner, whose run method calls backup
 * and then, in its finally block, wipes the key, deletes the temporary upload file and releases
 * the capture. backup checks the capture against the configured fingerprint and the header already
 * in the cloud, reads every earlier manifest, and then uploads or verifies each file. It writes a
 * new manifest only when the file list changed, then deletes stale files and older manifests.
 * Per-file hashes are cached in shared preferences under the fingerprint, so files whose size and
 * modification time match the cache are not read again.
 */
package ru.calnerio.local.backup

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.calnerio.local.diagnostics.DiagnosticSpan
import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.FolderArchiveStore
import ru.calnerio.local.storage.StoredFile
import ru.calnerio.local.storage.VaultRepository

/**
 * Builds a new runner on each call because the runner's fields hold the state of a single run.
 */
internal suspend fun backupCreateStep(
    config: BackupConfig,
    engine: BackupEngine,
    scope: CoroutineScope,
    status: (String) -> Unit,
    cloudOverride: CloudStore?,
    repository: VaultRepository,
    sourceOverride: ArchiveStore?,
    span: DiagnosticSpan,
) = BackupRunner(config, engine, scope, status, cloudOverride, repository, sourceOverride).run(span)

// The working folder is read through the open repository, so files it deletes meanwhile stay
// until the capture is discarded.
private suspend fun captureVault(
    repository: VaultRepository,
    sourceOverride: ArchiveStore?,
    engine: BackupEngine,
    config: BackupConfig,
) = repository.captureEncrypted(
    sourceOverride ?: FolderArchiveStore(engine.context, Uri.parse(config.source))
)

/**
 * Called only from run's cleanup, inside NonCancellable.
 */
private suspend fun discardCapture(repository: VaultRepository, capture: VaultRepository.EncryptedCapture) =
    repository.releaseCapture(capture)

private class BackupRunner(
    private val config: BackupConfig,
    private val engine: BackupEngine,
    private val scope: CoroutineScope,
    private val status: (String) -> Unit,
    private val cloudOverride: CloudStore?,
    private val repository: VaultRepository,
    private val sourceOverride: ArchiveStore?
) {
    // These three fields stay null until backup reaches the matching step, so the cleanup in run
    // only touches what was actually created.
    private var captured: VaultRepository.EncryptedCapture? = null
    private var key: ByteArray? = null
    private var cacheFile: File? = null

    suspend fun run(span: DiagnosticSpan) {
        val mutex = BackupEngine.gate
        mutex.lock()
        try {
            backup(span)
        } finally {
            key?.fill(0)
            cacheFile?.delete()
            // NonCancellable lets the release suspend and finish even after the coroutine was
            // cancelled; otherwise withContext would throw before the capture was released.
            captured?.let { withContext(NonCancellable) { discardCapture(repository, it) } }
            mutex.unlock()
        }
    }

    private suspend fun backup(span: DiagnosticSpan) {
        config.validate()
        val decodedKey = Base64.getDecoder().decode(config.key)
        // The decoded key must be exactly 32 bytes, or the run fails before any file or capture
        // exists.
        require(decodedKey.size == 32)
        val uploadFile = File.createTempFile("backup-upload-", ".enc", engine.context.cacheDir)
        val hashStore = engine.context.getSharedPreferences("backup-hashes", Context.MODE_PRIVATE)
        // A missing or unparsable cache becomes an empty object, so every file is hashed again
        // rather than the run failing.
        val hashes = runCatching { JSONObject(hashStore.getString(config.fingerprint, "{}") ?: "{}") }.getOrElse { JSONObject() }
        // The key and the temporary file are cleaned up only once the run gets this far.
        key = decodedKey
        cacheFile = uploadFile
        status("Проверка рабочей папки")
        val captured = Diagnostics.trace(LogOperation.BACKUP_CAPTURE) {
            captureVault(repository, sourceOverride, engine, config)
        }
        this.captured = captured
        span.metric(LogMetric.FILES, captured.files.size.toLong())
        // The header hash must equal the fingerprint recorded when copying was set up, so a
        // different folder at the same location is rejected.
        require(BackupFormat.hash(captured.header) == config.fingerprint) {
            "Рабочая папка изменилась. Подключите копирование заново."
        }
        val cloud = cloudOverride ?: cloudStore(engine.context, config)
        status("Подключение к облаку")
        val transfers = CloudTransfers(engine.retryPause) { event, attempt ->
            val operation = when (event) {
                CloudTransferEvent.VERIFY -> LogOperation.CLOUD_VERIFY
                CloudTransferEvent.RETRY -> LogOperation.CLOUD_RETRY
                CloudTransferEvent.RECOVERED -> LogOperation.CLOUD_RECOVERED
            }
            Diagnostics.state(operation, mapOf(LogMetric.ATTEMPT to attempt.toLong()))
        }
        if (cloud is FolderCloudStore) cloud.requireSeparateSource(config.source)
        // The map is mutable so that uploads made during this run are added to it, and the
        // deletion pass later sees them.
        val remote = transfers.retry("Получение списка файлов", status) { cloud.list() }.associateBy { it.name }.toMutableMap()
        // A header already in the cloud (read up to 1 MiB) must match the local header byte for
        // byte, so one cloud folder never mixes two vaults.
        remote["calnerio.vault"]?.let { file ->
            transfers.read(cloud, file.name, "Проверка рабочей папки в облаке", status) { input ->
                val stored = readLimited(input, 1048576)
                require(stored.contentEquals(captured.header)) {
                    "В облаке уже находится другая рабочая папка. Выберите другую папку для копии."
                }
            }
        }
        // Manifest names embed a zero-padded UTC stamp from the name built further down, so
        // descending string order puts the newest copy first.
        val copies = remote.keys.filter { it.startsWith("mmcopy-") }.sortedDescending()
        val manifests = copies.map { name ->
            transfers.read(cloud, name, "Чтение состава предыдущей копии", status) { input ->
                BackupFormat.manifest(readLimited(input, 33554432), decodedKey, captured.header)
            }
        }
        // Only the newest manifest is compared with the files, but every manifest feeds the list
        // of stale names.
        val previous = manifests.firstOrNull()
        val previousEntries = previous?.entries?.associateBy { it.name }.orEmpty()
        val current = mutableListOf<BackupEntry>()
        // Sorting by name and then by size gives a fixed order for the progress count and the
        // checkpoint interval.
        captured.files.sortedWith(compareBy<StoredFile> { it.name }.thenBy { it.size }).forEachIndexed { index, file ->
            scope.ensureActive()
            val copied = index + 1
            status("Копирование: $copied / ${captured.files.size}")
            require(validCloudName(file.name) && BackupFormat.supported(file.name))
            // The cached hash is used only when size and modification time are both positive and
            // both match the cache; for example, a file of 0 bytes always gets an empty hash here
            // and is therefore read.
            var sourceHash = hashes.optJSONObject(file.name)?.takeIf {
                file.size > 0 && file.modified > 0 && it.optLong("size") == file.size && it.optLong("modified") == file.modified
            }?.optString("hash").orEmpty()
            var sourceSize = file.size
            var sourceCopied = false

            // Streams the source file into the upload file while hashing it.
            fun copySource() {
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                captured.source.read(file).use { input ->
                    FileOutputStream(uploadFile).use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The copy stops once more than 512 MiB (536870912 bytes) has been
                            // read.
                            require(total <= 536870912L) { "Слишком большой файл" }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                sourceHash = BackupEngine.hex(digest.digest())
                sourceSize = total
                sourceCopied = true
            }

            // An empty hash means the cache missed, so the file is read now to get its hash and
            // size.
            if (sourceHash.isEmpty()) copySource()
            val existing = remote[file.name]
            if (existing != null) {
                // A file counts as unchanged when the newest manifest has the same name, hash and
                // size, and the cloud size is either unknown (negative) or equal.
                val unchanged = previousEntries[file.name] == BackupEntry(file.name, sourceHash, sourceSize) &&
                    (existing.size < 0 || existing.size == sourceSize)
                if (!unchanged) {
                    // Otherwise the cloud copy is downloaded and its digest is compared with the
                    // local hash, which may come from the cache without the local file being read.
                    transfers.read(cloud, file.name, "Копирование: $copied / ${captured.files.size} · проверка сохранённого файла", status) {
                        require(BackupEngine.digest(it, sourceSize) == sourceHash) {
                            "Файл в облаке повреждён. Выберите новую папку для резервной копии."
                        }
                    }
                }
            } else {
                // With a cached hash the file was not read yet, but the upload needs its bytes in
                // the upload file.
                if (!sourceCopied) copySource()
                transfers.upload(cloud, file.name, uploadFile, "Копирование: $copied / ${captured.files.size}", status, sourceHash)
                remote[file.name] = CloudFile(file.name, sourceSize)
            }
            hashes.put(file.name, JSONObject().put("size", sourceSize).put("modified", file.modified).put("hash", sourceHash))
            current += BackupEntry(file.name, sourceHash, sourceSize)
            // The cache is saved after indexes 0, 50, 100 and so on, so an interrupted run keeps
            // most of the hashes it computed.
            if (index % 50 == 0) hashStore.edit().putString(config.fingerprint, hashes.toString()).apply()
        }
        status("Проверка и завершение копии")
        // The header is uploaded only after all files are in place, and only when the cloud had
        // none.
        if (remote["calnerio.vault"] == null) {
            uploadFile.writeBytes(captured.header)
            transfers.upload(cloud, "calnerio.vault", uploadFile, "Сохранение ключа рабочей папки", status)
        }
        // Entries are compared sorted by name, so the order in which they were listed makes no
        // difference.
        val unchanged = previous != null && previous.entries.sortedBy { it.name } == current.sortedBy { it.name }
        val keptCopy: String
        if (!unchanged) {
            val generation = Instant.now().toString()
            val manifest = BackupManifest(generation, current)
            val encrypted = BackupFormat.seal(captured.header, manifest, decodedKey)
            uploadFile.writeBytes(encrypted)
            // The generation string is parsed back and reformatted as the millisecond UTC stamp
            // used in the name.
            val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HHmmssSSS").withZone(ZoneOffset.UTC).format(Instant.parse(generation))
            // The random UUID keeps two names distinct even when their stamps are equal.
            val name = "mmcopy-" + stamp + "-${UUID.randomUUID()}" + ".mmbackup"
            transfers.upload(cloud, name, uploadFile, "Проверка и завершение копии", status)
            keptCopy = name
        } else {
            // A non-null previous manifest means copies is not empty, and its first element is the
            // name that manifest was read from.
            keptCopy = copies.first()
        }
        hashStore.edit().putString(config.fingerprint, hashes.toString()).apply()
        val keepNames = current.map { it.name }.toSet()
        // A name that appears in any earlier manifest but not in this run's list is deleted below.
        val stale = manifests.flatMap { it.entries }.map { it.name }.toSet() - keepNames
        scope.ensureActive()
        if (stale.isNotEmpty()) status("Обновление состава резервной папки")
        stale.forEach {
            scope.ensureActive()
            // Names that are no longer in the cloud listing are skipped.
            if (remote.containsKey(it)) cloud.delete(it)
        }
        // Every manifest except the one that describes the current files is removed.
        copies.filter { it != keptCopy }.forEach { cloud.delete(it) }
        if (unchanged) status("Изменений нет; резервная папка актуальна")
        // Counts entries that are new or whose hash or size differ from the newest manifest.
        val changes = current.count { previousEntries[it.name] != it }
        span.metric(LogMetric.CHANGES, changes.toLong())
    }

}
