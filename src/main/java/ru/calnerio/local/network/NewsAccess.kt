/*
 * Keeps a news feed view in a StateFlow, read at most once from a JSON cache and updated from a
 * gateway, with read marks saved back to the cache. Every public operation runs on the IO
 * dispatcher under one mutex and first calls loadLocked, so the cache is read before any change is
 * made. Refresh merges a fetched page with the cached items, capping them at 200 items and 1000
 * read marks. Mark operations save to the cache before they publish.
 */
package ru.calnerio.local.network

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class NewsAccess(
    private val cache: NewsCache,
    private val api: NewsGateway,
    private val elapsed: () -> Long,
    private val wall: () -> Long,
) {
    /**
     * Serializes loaded, lastAttempt and every read-modify-write of mutable across concurrent
     * callers.
     */
    private val gate = Mutex()
    private val mutable = MutableStateFlow(NewsView())
    val state: StateFlow<NewsView> = mutable.asStateFlow()
    private var loaded = false
    private var lastAttempt: Long? = null

    suspend fun load() = withContext(Dispatchers.IO) { gate.withLock { loadLocked() } }

    private fun loadLocked() {
        if (loaded) return
        // Set before reading, so a missing or corrupt cache is not read again; a failure leaves an
        // empty view carrying a message.
        loaded = true
        try {
            val root = cache.read() ?: return
            // Any version mismatch, oversized list or malformed field throws into the catch below,
            // which replaces the whole view.
            require(root.getInt("version") == 1)
            val list = root.getJSONArray("items")
            require(list.length() <= 200)
            val items = (0 until list.length()).map { NewsItem.read(list.getJSONObject(it)) }
            // Maps each item id to the revision that was marked read.
            val read = root.getJSONObject("read").let { marks ->
                require(marks.length() <= 1000)
                marks.keys().asSequence().associateWith { marks.getString(it) }
            }
            mutable.value = NewsView(
                items, read,
                root.takeUnless { it.isNull("nextBefore") }?.getString("nextBefore"),
                checkedAt = root.takeUnless { it.isNull("checkedAt") }?.getLong("checkedAt"),
                readThrough = root.optLong("readThrough", 0L).coerceAtLeast(0L),
            )
        } catch (error: Exception) {
            mutable.value = NewsView(message = "Сохранённая лента недоступна. Обновите новости при подключении к сети.")
        }
    }

    suspend fun refresh(force: Boolean = false, older: Boolean = false) = withContext(Dispatchers.IO) { gate.withLock {
        loadLocked()
        val current = mutable.value
        val now = elapsed()
        // Loading older pages needs a cursor; without one there is nothing further to fetch.
        if (older && current.nextBefore == null) return@withLock
        // Unforced refreshes are throttled to one attempt per 30 minutes of elapsed time
        if (!force && lastAttempt != null && now >= lastAttempt!!
            && now - lastAttempt!! < 1_800_000L) return@withLock
        // Recorded before fetching, so a failed fetch still starts the throttle window; if
        // elapsed() falls below lastAttempt, the check above does not throttle.
        lastAttempt = now
        mutable.value = current.copy(refreshing = true, message = "")
        try {
            val page = api.fetch(if (older) current.nextBefore else null)
            // On a fresh fetch, keep only cached items older than the fetched page
            val preserved = if (older) current.items else {
                if (page.nextBefore == null) emptyList()
                else current.items.filter { it.id.toLong() < (page.items.minOfOrNull { item -> item.id.toLong() } ?: 0L) }
            }
            val merged = (page.items + preserved).distinctBy(NewsItem::id)
                .sortedByDescending { it.id.toLong() }.take(200)
            // When cached items survive below the fetched page, paging continues from the old
            // cursor past them.
            val nextBefore = if (older || preserved.isEmpty()) page.nextBefore else current.nextBefore
            // Items at or below the read-through mark count as read
            val inserted = merged.filter { it.id.toLong() <= current.readThrough && it.id !in current.read }
                .associate { it.id to it.revision }
            // takeLast keeps the last 1000 entries in the map's iteration order.
            val read = (current.read + inserted).entries.toList()
                .takeLast(1000).associate { it.key to it.value }
            // persist runs inside the try, so a cache write failure publishes the error message
            // instead.
            current.copy(items = merged, read = read,
                nextBefore = nextBefore, refreshing = false, message = "", checkedAt = wall()).also(::persist)
        } catch (error: CancellationException) {
            // Cancellation restores the pre-refresh view, clearing the refreshing flag, and
            // rethrows.
            mutable.value = current
            throw error
        } catch (error: Exception) {
            current.copy(refreshing = false, message = "Не удалось обновить новости. Сохранённые новости доступны; попробуйте позже.")
        }.let { mutable.value = it }
    } }

    suspend fun markRead(item: NewsItem) = withContext(Dispatchers.IO) { gate.withLock {
        loadLocked()
        val current = mutable.value
        // Ignores an item whose id and revision are not both among the current items.
        if (current.items.none { it.id == item.id && it.revision == item.revision }) return@withLock
        val read = (current.read + (item.id to item.revision)).entries.toList()
            .takeLast(1000).associate { it.key to it.value }
        val value = current.copy(read = read)
        // The new view is published only after it has been saved.
        try { persist(value); mutable.value = value }
        catch (_: Exception) { mutable.value = current.copy(message = "Не удалось сохранить отметку прочтения") }
    } }

    suspend fun markAllRead() = withContext(Dispatchers.IO) { gate.withLock {
        loadLocked()
        val current = mutable.value
        if (current.items.isEmpty()) return@withLock
        val read = (current.read + current.items.associate { it.id to it.revision }).entries.toList()
            .takeLast(1000).associate { it.key to it.value }
        val value = current.copy(read = read, message = "",
            readThrough = maxOf(current.readThrough, current.items.maxOf { it.id.toLong() }))
        try { persist(value); mutable.value = value }
        catch (_: Exception) { mutable.value = current.copy(message = "Не удалось сохранить отметки прочтения") }
    } }

    private fun persist(view: NewsView) {
        val items = JSONArray().apply { view.items.forEach { put(it.json()) } }
        // Absent values are written as JSON null so that loadLocked's isNull checks read them back
        // as null.
        cache.write(JSONObject().put("version", 1).put("items", items)
            .put("read", JSONObject(view.read)).put("nextBefore", view.nextBefore ?: JSONObject.NULL)
            .put("checkedAt", view.checkedAt ?: JSONObject.NULL).put("readThrough", view.readThrough))
    }
}
