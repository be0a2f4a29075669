package ru.calnerio.local.storage

import java.io.OutputStream
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calnerio.local.domain.ArchiveNames
import ru.calnerio.local.domain.Client
import ru.calnerio.local.domain.Meeting
import ru.calnerio.local.domain.now

class VaultRepository {
    private lateinit var store: ArchiveStore
    private val mutableState = MutableStateFlow(VaultState())
    val state: StateFlow<VaultState> = mutableState
    private val mutex = Mutex()

    suspend fun deleteClient(id: String, password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The password is checked before anything is read or written.
            verifyPasswordLocked(password)
            val client = clientLocked(id)
            // Deleting an already deleted client fails, so its revision is bumped only once.
            if (client.deleted) error("Check failed.")
            // The list is read once before the loop, so meetings removed inside the loop do not
            // change what is iterated.
            mutableState.value.snapshot.clientMeetings(id).forEach { meeting ->
                deleteMeetingLocked(meeting.id)
            }
            // The client stays as a deleted record with its name and description cleared.
            val deleted = client.copy(
                name = "",
                description = "",
                revision = client.revision + 1,
                updatedAt = now(),
                deleted = true,
            )
            commit(id, ArchiveNames.client(deleted), RecordCodec.client(deleted))
            // Re-read after the meeting deletions, which replace the snapshot; the earlier value
            // would bring those meetings back.
            val snapshot = mutableState.value.snapshot
            // State changes only after the commit succeeds, so a failed write leaves the visible
            // snapshot unchanged.
            mutableState.value = mutableState.value.copy(
                snapshot = snapshot.copy(clients = snapshot.clients.filterNot { it.id == id } + deleted)
            )
            checkpointLocked()
        }
    }

    suspend fun seedDemo() {
        // Deleted clients stay in the list, so demo data is never re-seeded once any client
        // existed.
        if (state.value.snapshot.clients.isNotEmpty()) return
        val anna = Client(
            number = 1,
            name = "Анна · пример",
            description = "Учебная карточка. Здесь можно вести контекст работы, договорённости и собственные наблюдения.",
        )
        val mikhail = Client(
            number = 2,
            name = "Михаил · пример",
            description = "Все данные в этой папке вымышлены.",
        )
        // Clients are saved first because the meetings below refer to their ids.
        saveClient(anna)
        saveClient(mikhail)
        saveMeeting(
            Meeting(
                clientId = anna.id,
                ordinal = 1,
                title = "Первая встреча",
                note = "## Что обсуждали\n\nЗнакомство, ожидания и цели работы.\n\n## Мои наблюдения\n\nОставить пространство для собственных формулировок клиента.\n\n## Следующий шаг\n\nВернуться к теме ресурсов на следующей встрече.",
            )
        )
        saveMeeting(
            Meeting(
                clientId = anna.id,
                ordinal = 2,
                title = "Ресурсы и опоры",
                meetingDate = LocalDate.now().minusDays(1).toString(),
                note = "Заметка после встречи.\n\nК этой записи можно добавить несколько аудиорефлексий, каждая до 15 минут.",
            )
        )
        saveMeeting(
            Meeting(
                clientId = mikhail.id,
                ordinal = 0,
                title = "Наблюдение без номера",
                note = "Встречи без номера располагаются по дате.",
            )
        )
    }

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    private fun decode(value: String): ByteArray = Base64.getDecoder().decode(value)

    data class EncryptedCapture(
        val source: ArchiveStore,
        val files: List<StoredFile>,
        val header: ByteArray,
    )

    // Swallows everything written to it.
    private object OutputDiscard : OutputStream() {
        override fun write(b: Int) = Unit
        override fun write(b: ByteArray, off: Int, len: Int) = Unit
    }
}
