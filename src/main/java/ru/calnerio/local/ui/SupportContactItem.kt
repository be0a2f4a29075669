/*
 * Shows one support inbox contact of a lazy list, found by index, as a card. Tapping the card
 * calls chooseSupportPeer on the view model for that contact. The card shows the contact's label,
 * its unread count and the time of its last message.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.network.SupportContact

internal class SupportContactItem(
    private val items: List<SupportContact>,
    private val vm: MemoViewModel,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws for an index outside the list, so the index must come from this same
        // items list.
        val contact = items[index]
        // Remembered per vm and contact, so recomposition reuses the same handler until either one
        // changes.
        val openSupport = remember(vm, contact) { SupportContactClick(vm, contact) }
        // The card cannot be clicked while vm.supportBusy is true.
        OutlinedCard(
            onClick = openSupport,
            enabled = !vm.supportBusy,
        ) {
            SupportContactContent(contact)
        }
    }
}

/** Opens the chat with one contact of the admin inbox. */
internal class SupportContactClick(
    private val vm: MemoViewModel,
    private val contact: SupportContact,
) : () -> Unit {
    override fun invoke() = vm.chooseSupportPeer(contact)
}

/** An inbox entry: the contact, its unread count and the time of its last message. */
@Composable
internal fun SupportContactContent(contact: SupportContact) {
    // With unread 3 the author reads the label followed by " · новых: 3"; with unread 0 or less it
    // is the label alone, and the body is always empty.
    SupportRow(
        mine = false,
        author = contact.label + if (contact.unread > 0) " · новых: ${contact.unread}" else "",
        createdAt = contact.lastTime,
        body = "",
    )
}
