/*
 * Builds Android share intents for a meeting's audio reflection, for a client journal written to a
 * text file, or for one entry sent as inline text. The audio and journal exports copy data into a
 * "shared" folder in the app cache. They expose the copy through FileProvider with the authority
 * packageName.sharedfiles and grant the receiver read access. Each file export calls cleanup
 * first, so copies older than an hour are deleted. On failure, the partly written target is
 * deleted before the error is rethrown. The companion functions format entries without touching
 * files.
 */
package ru.calnerio.local.storage

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calnerio.local.audio.AudioMedia
import ru.calnerio.local.domain.JournalPresentation
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.Reflection
import ru.calnerio.local.domain.fourDigits
import ru.calnerio.local.domain.newId

class ShareFiles(private val context: Context) {

    /**
     * Each access rebuilds the File and calls mkdirs, so the folder is recreated if the cache was
     * cleared; the result of mkdirs is ignored.
     */
    private val root: File
        get() = File(context.cacheDir, "shared").also { it.mkdirs() }

    // Removes shared copies older than one hour.
    fun cleanup() {
        // The cutoff is 60 × 60 × 1000 = 3,600,000 ms before now; a file last modified earlier
        // than that is deleted.
        val threshold = System.currentTimeMillis() - 60L * 60L * 1000L
        // listFiles can return null, for example when the folder is missing, so orEmpty turns that
        // into no work; subfolders are never deleted.
        root.listFiles().orEmpty().filter { it.isFile && it.lastModified() < threshold }.forEach { it.delete() }
    }

    suspend fun audio(repository: VaultRepository, meeting: Meeting, reflection: Reflection): Intent =
        withContext(Dispatchers.IO) {
            cleanup()
            // Throws IllegalArgumentException when the meeting's client is not in the current
            // snapshot.
            val clientNumber = requireNotNull(
                repository.state.value.snapshot.clients.firstOrNull { it.id == meeting.clientId }
            ).number
            // The finally block deletes this playback copy whether sharing succeeds or fails.
            val source = repository.audioForPlayback(reflection)
            // The prefix of a fresh id keeps repeated exports of the same reflection from
            // clashing; the extension is taken from the reflection's MIME type.
            val target = File(
                root,
                "${newId().take(8)}-${clientNumber.fourDigits()}-${meeting.number.fourDigits()}-${meeting.date}-a${reflection.number.fourDigits()}.${AudioMedia.extension(reflection.mimeType)}"
            )
            try {
                // copyTo does not overwrite by default, so an existing file with the same name
                // makes it throw.
                source.copyTo(target)
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.sharedfiles", target)
                val intent = Intent(Intent.ACTION_SEND).setType(reflection.mimeType)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Setting clipData lets the URI read grant reach the app chosen in the share
                // sheet.
                intent.clipData = ClipData.newUri(context.contentResolver, "Аудиорефлексия", uri)
                intent
            } catch (error: Exception) {
                target.delete()
                throw error
            } finally {
                // The playback copy is temporary and is always discarded.
                source.delete()
            }
        }

    suspend fun journal(
        repository: VaultRepository,
        clientId: String,
        ids: Set<String>,
        includeName: Boolean = false
    ): Intent = withContext(Dispatchers.IO) {
        cleanup()
        val client = repository.loadClient(clientId)
        // A deleted client makes check throw IllegalStateException.
        check(!client.deleted)
        val allMeetings = repository.state.value.snapshot.meetings
        val selected = allMeetings.filter {
            ids.contains(it.id) && it.clientId == clientId && !it.deleted
        }
        // Every requested id must match a live meeting of this client. For example, ids {a, b}
        // with b deleted gives selected.size 1, which fails; an empty set fails as well.
        require(selected.size == ids.size && ids.isNotEmpty()) {
            "Часть выбранных записей недоступна. Повторите выбор."
        }
        val target = File(
            root,
            "CalneRio-${client.number.fourDigits()}-${LocalDate.now()}-${newId().take(8)}.txt"
        )
        try {
            target.bufferedWriter().use { writer ->
                writer.append(
                    "Журнал клиента ${client.number}${if (includeName) " ${client.name}" else ""}"
                ).appendLine()
                // Entries are written in the reverse of JournalPresentation.ordered, and progress
                // is reported before each one.
                JournalPresentation.ordered(selected).asReversed().forEachIndexed { index, meeting ->
                    repository.reportProgress("Подготовка файла журнала", index, selected.size)
                    // Reload each entry so the export reflects its current stored state.
                    val loaded = repository.loadMeeting(meeting.id)
                    // An entry that was deleted or moved since the snapshot aborts the export, and
                    // the catch block removes the partial file.
                    if (loaded.deleted || loaded.clientId != clientId) {
                        throw IllegalStateException("Запись изменилась. Повторите экспорт.")
                    }
                    writer.appendLine()
                    writer.appendLine(journalText(loaded))
                    // The question and the comment are added only when they are non-blank, each
                    // after a blank line.
                    val meta = loaded.observation
                    if (meta != null) {
                        val question = meta.question
                        if (question.isNotBlank()) {
                            writer.appendLine().appendLine("Вопрос / источник: $question")
                        }
                        val comment = meta.comment
                        if (comment.isNotBlank()) {
                            writer.appendLine().appendLine("Комментарий психолога:\n$comment")
                        }
                    }
                }
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.sharedfiles", target)
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "Журнал клиента ${client.number}")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.clipData = ClipData.newUri(context.contentResolver, "Журнал клиента", uri)
            intent
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    companion object {

        /**
         * LocalDate.parse expects ISO format and throws on any other, and the output pattern is
         * day.month.two-digit year. A meeting numbered 0 gets no suffix, and a non-meeting entry
         * gets its entryLabel.
         */
        fun journalText(m: Meeting): String = "${LocalDate.parse(m.date)
            .format(DateTimeFormatter.ofPattern("dd.MM.yy"))}${if (m.isMeeting) {
            if (m.number > 0) " / Встреча № ${m.number}" else ""
        } else {
            " / ${m.entryLabel}"
        }}\n${m.markdown}"

        /**
         * Sends the text inline through EXTRA_TEXT, so no file, FileProvider or cleanup is
         * involved.
         */
        fun text(meeting: Meeting): Intent =
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, textContent(meeting))
                .putExtra(Intent.EXTRA_SUBJECT, meeting.entryLabel)

        fun textContent(meeting: Meeting): String {
            val title = if (meeting.isMeeting) {
                if (meeting.number == 0) "Запись о встрече" else "Встреча ${meeting.number}"
            } else {
                meeting.entryLabel
            }
            // When an observation is present, the date line's label gains a qualifier.
            val kind = if (meeting.observation != null) " создания" else ""
            // The origin depends on the external flag, and the edited flag adds a suffix; with no
            // observation the notice is empty.
            val notice = meeting.observation?.let {
                val origin = if (it.external) {
                    "Добавлено вручную из стороннего источника"
                } else {
                    "Ответ ИИ"
                }
                val edited = if (it.edited) "; отредактирован пользователем" else ""
                "$origin$edited. Не первичная запись встречи.\n"
            }.orEmpty()
            // The period line appears only when periodLabel is non-blank, and a blank line always
            // separates the header from the markdown.
            return "# $title\nДата$kind: ${meeting.date}\n${
                if (meeting.periodLabel.isNotBlank()) "${meeting.periodLabel}\n" else ""
            }$notice\n${meeting.markdown}"
        }
    }
}
