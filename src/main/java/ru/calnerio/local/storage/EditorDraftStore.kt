package ru.calnerio.local.storage

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * Черновики редактора на телефоне: по одному на встречу, отдельно для каждой рабочей папки,
 * зашифрованные ключом данных папки.
 */
class EditorDraftStore(private val context: Context) {
    private fun hex(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun folder(identity: String) = File(context.noBackupFilesDir, "editor-drafts/${hex(identity)}")

    fun read(identity: String, key: ByteArray): List<EditorDraft> =
        folder(identity).listFiles().orEmpty().filter { it.name.endsWith(".enc") }.sortedBy { it.lastModified() }.map { file ->
            val plain = VaultCrypto.decrypt(AtomicFile(file).readFully(), key)
            try {
                val json = JSONObject(String(plain, Charsets.UTF_8))
                require(json.getString("format") == "CalneRioEditorDraft")
                EditorDraft(
                    RecordCodec.readMeeting(Base64.getDecoder().decode(json.getString("meeting"))),
                    json.getString("baseText"),
                )
            } finally {
                plain.fill(0)
            }
        }

    fun save(identity: String, key: ByteArray, draft: EditorDraft) {
        val plain = JSONObject()
            .put("format", "CalneRioEditorDraft")
            .put("meeting", Base64.getEncoder().encodeToString(RecordCodec.meeting(draft.meeting)))
            .put("baseText", draft.baseText)
            .toString().toByteArray(Charsets.UTF_8)
        val file = AtomicFile(File(folder(identity).apply { mkdirs() }, "${hex(draft.meeting.id)}.enc"))
        val output = file.startWrite()
        try {
            output.write(VaultCrypto.encrypt(plain, key))
            file.finishWrite(output)
        } catch (failure: Exception) {
            file.failWrite(output)
            throw failure
        } finally {
            plain.fill(0)
        }
    }

    fun delete(identity: String, meetingId: String) {
        AtomicFile(File(folder(identity), "${hex(meetingId)}.enc")).delete()
    }
}
