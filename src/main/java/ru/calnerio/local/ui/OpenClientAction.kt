/*
 * A no-argument action that asks the view model to show the bound client by its id.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.MemoViewModel
import ru.calnerio.local.domain.Client

internal class OpenClientAction(
    private val vm: MemoViewModel,
    private val client: Client,
) : () -> Unit {
    override fun invoke() {
        vm.showClient(client.id)
    }
}
