package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

// Remembers the top visible item and returns an action that scrolls back to it,
// by its key if still present, otherwise by its former index.
internal class ScrollRestoreFactory(
    private val listState: LazyListState,
    private val currentItemKeys: State<List<String>>,
) : () -> () -> Unit {
    override fun invoke(): () -> Unit {
        // Position is captured now; the returned action reads the current keys later.
        val firstIndex = listState.firstVisibleItemIndex
        val firstOffset = listState.firstVisibleItemScrollOffset
        // Null if the top item is not laid out, so the index fallback applies.
        val topKey = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == firstIndex }
            ?.key
        return {
            val keysNow = currentItemKeys.value
            val idx = keysNow.indexOf(topKey).takeIf { it >= 0 } ?: firstIndex
            // The old offset is reused even when the key moved.
            listState.requestScrollToItem(idx, firstOffset)
        }
    }
}
