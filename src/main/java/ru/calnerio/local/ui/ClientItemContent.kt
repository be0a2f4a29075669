/*
 * Renders one client row of a lazy list by index. It reads the client at that index, runs a keyed
 * side effect for it, looks up that client's meetings in the vault snapshot, and draws the client
 * with those meetings inside a clickable white card with rounded corners.
 */
package ru.calnerio.local.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Client
import ru.calnerio.local.storage.VaultState

class ClientItemContent(
    private val items: List<Client>,
    private val vm: MemoViewModel,
    private val vault: VaultState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // The effect is cancelled and started again whenever the client id or the journal preview
        // length changes.
        LaunchedEffect(c.id, vm.journalSettings.previewLength) { clientEffect(vm, c) }
        val related = vault.snapshot.clientMeetings(c.id)
        Surface(onClick = { clientClick(vm, c) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color.White) {
            clientContent(c, related, vm)
        }
    }
}
