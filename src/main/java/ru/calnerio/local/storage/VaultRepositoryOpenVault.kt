package ru.calnerio.local.storage

import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import ru.calnerio.local.diagnostics.Diagnostics
import ru.calnerio.local.diagnostics.LogMetric
import ru.calnerio.local.diagnostics.LogOperation

internal suspend fun VaultRepository.openVault(create: Boolean, store: ArchiveStore, demo: Boolean, password: CharArray): Unit = Diagnostics.trace(
    if (create) LogOperation.VAULT_CREATE else LogOperation.VAULT_OPEN,
) { span ->
    mutex.withLock {
        check(!mutableState.value.opened) { "Сначала закройте текущую рабочую папку" }
        val existingHeader = deviceCache.header(store)
        // Demo vaults skip the folder check; with no header yet, requireOpen receives null.
        if (!demo) workingFolderAccess?.requireOpen(existingHeader?.let { store.read(it).use { stream -> WorkingFolderAccess.identity(stream.readBytes()) } })
        val key = if (existingHeader == null) {
            val files = store.list()
            require(create) { "В папке не найдены записи CalneRio" }
            // Existing .enc files would have no matching key, so creation is refused.
            require(files.none { it.name.endsWith(".enc") }) { "В папке есть файлы без ключа шифрования. Выберите другую папку" }
            require(password.size >= 8) { "Пароль должен содержать не менее 8 символов" }
            val salt = VaultCrypto.randomBytes(16)
            val kek = VaultCrypto.passwordKey(password, salt)
            val masterKey = VaultCrypto.randomBytes(32)
            // kek is zeroed even if writing the header fails; masterKey is returned unzeroed.
            try {
                // Opening derives the key with this stored iteration count, read back from the
                // header.
                val header = JSONObject()
                    .put("format", "CalneRioVault").put("version", 1).put("iterations", 210_000)
                    .put("salt", encode(salt)).put("wrappedKey", encode(VaultCrypto.encrypt(masterKey, kek)))
                headerFile = store.create("calnerio.vault") { it.write(header.toString(2).toByteArray()) }
            } finally { kek.fill(0) }
            masterKey
        } else {
            headerFile = existingHeader
            val header = store.read(existingHeader).use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
            // Unknown format or version is rejected before any key derivation.
            require(header.getString("format") == "CalneRioVault" && header.getInt("version") == 1) { "Неизвестный формат рабочей папки" }
            val salt = decode(header.getString("salt"))
            val kek = VaultCrypto.passwordKey(password, salt, header.getInt("iterations"))
            try {
                try {
                    VaultCrypto.decrypt(decode(header.getString("wrappedKey")), kek)
                } catch (error: Exception) {
                    throw IllegalArgumentException("Неверный пароль или повреждён файл ключа", error)
                }
            } finally { kek.fill(0) }
        }
        loadLocked(store, key, demo)
        // Runs only after loadLocked succeeds, so a failed open records nothing.
        if (!demo) workingFolderAccess?.remember(headerFingerprint, store.cacheIdentity)
        span.metric(LogMetric.CLIENTS, mutableState.value.snapshot.clients.size)
        span.metric(LogMetric.MEETINGS, mutableState.value.snapshot.meetings.size)
    }
}
