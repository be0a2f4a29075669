package ru.calnerio.local.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.network.SupportContact

private class SupportContactItem(
    private val items: List<SupportContact>,
    private val vm: MemoViewModel,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws.
        val contact = items[index]
        // Keyed on vm and contact, so the same click handler survives recomposition and is rebuilt
        // only when either changes.
        val openSupport = remember(vm, contact) { SupportContactClick(vm, contact) }
        // Clicks are blocked while vm.supportBusy is true.
        OutlinedCard(
            onClick = openSupport,
            enabled = !vm.supportBusy,
        ) {
            SupportContactContent(contact)
        }
    }
}
