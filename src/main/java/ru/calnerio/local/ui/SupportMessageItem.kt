/*
 * Shows one chat message of a lazy list, found by index, inside a surface with medium shape. Own
 * messages use the secondaryContainer color and all others use surfaceVariant.
 * SupportMessageContent then picks the author name from the viewer's role.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.network.SupportMessage

internal class SupportMessageItem(
    private val items: List<SupportMessage>,
    private val vm: MemoViewModel,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so it must come from this same list.
        val message = items[index]
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = if (message.own) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            SupportMessageContent(message, vm)
        }
    }
}

/** One message of the chat: mine, the admin group's, or (for the admin) the client's. */
@Composable
internal fun SupportMessageContent(msg: SupportMessage, vm: MemoViewModel) {
    // An own message reads "Вы". Otherwise an admin sees the peer's label, or "Клиент" when
    // supportPeer is null, and anyone else sees "Админ-группа".
    SupportRow(
        mine = msg.own,
        author = if (msg.own) "Вы" else if (vm.supportIsAdmin) vm.supportPeer?.label ?: "Клиент" else "Админ-группа",
        createdAt = msg.createdAt,
        body = msg.text,
    )
}
