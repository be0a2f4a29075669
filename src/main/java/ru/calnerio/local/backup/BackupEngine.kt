/*
 * Runs backup creation, snapshot listing and restore on the IO dispatcher by passing the
 * arguments, this engine and the coroutine scope to top-level backup functions. validateRecords
 * checks a staged copy whose files are named by entry hash. It decrypts the client and meeting
 * records and confirms that each live meeting has its client and attachments. The companion holds
 * a shared mutex and helpers for hex encoding and length-checked SHA-256 digests.
 */
package ru.calnerio.local.backup

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ru.calnerio.local.storage.ArchiveStore
import ru.calnerio.local.storage.RecordCodec
import ru.calnerio.local.storage.VaultCrypto
import ru.calnerio.local.storage.VaultRepository

/**
 * Создаёт, перечисляет и восстанавливает зашифрованные копии архива в удалённом хранилище.
 */
class BackupEngine(
    internal val context: Context,
    internal val retryPause: suspend (Long) -> Unit = { delay(it) },
) {

    suspend fun create(
        config: BackupConfig,
        repository: VaultRepository,
        status: (String) -> Unit,
        cloudOverride: CloudStore? = null,
        sourceOverride: ArchiveStore? = null,
    ) {
        withContext(Dispatchers.IO) {
            backupCreate(this, config, this@BackupEngine, status, cloudOverride, repository, sourceOverride)
        }
    }

    suspend fun snapshots(config: BackupConfig, cloudOverride: CloudStore? = null): List<String> =
        withContext(Dispatchers.IO) {
            backupSnapshots(this, config, cloudOverride, this@BackupEngine)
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
            // A missing admitHeader becomes a no-op, so backupRestore always receives a non-null
            // callback.
            backupRestore(config, name, target, cloudOverride, this@BackupEngine, status, admitHeader ?: {}, password, this)
        }
    }

    internal fun validateRecords(opened: BackupFormat.Opened, staging: File) {
        // Entries are keyed by name, and a duplicate name keeps the last entry. Attachment checks
        // below look names up here.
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
        // Deleted meetings are skipped, so their missing client or attachments do not fail
        // validation.
        meetings.values.filterNot { it.deleted }.forEach { meeting ->
            requireNotNull(clients[meeting.clientId]) { "В копии отсутствует клиент встречи" }
            (meeting.audioReflections.map { it.fileName } +
                meeting.photos.flatMap { listOf(it.fileName, it.thumbnailName) })
                .forEach {
                    // A photo needs both its fileName and its thumbnailName present as entries.
                    require(it in entries) { "В копии отсутствует вложение встречи" }
                }
        }
    }

    companion object {
        internal val gate = Mutex()

        /**
         * Each byte becomes two lowercase hex digits, and a negative byte prints as its unsigned
         * value, so -1 gives ff.
         */
        internal fun hex(bytes: ByteArray): String = bytes.joinToString(separator = "") { "%02x".format(it) }

        internal fun digest(input: InputStream, expected: Long): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // A stream longer than expected fails as soon as the running total passes it,
                // before the extra bytes are hashed.
                require(total <= expected)
                digest.update(buffer, 0, read)
            }
            // For example, expected 100 with only 60 bytes read fails here as a truncated file.
            require(total == expected) { "Файл копии обрезан" }
            return hex(digest.digest())
        }

        /**
         * An OutputStream that drops every byte written to it.
         */
        private object Discard : OutputStream() {
            override fun write(b: Int) = Unit
            override fun write(b: ByteArray, off: Int, len: Int) = Unit
        }
    }
}
