/*
 * Binds one client to an add callback, giving a no-argument action.
 */
package ru.calnerio.local.ui

import ru.calnerio.local.domain.Client

internal class AddClientAction(
    private val add: (Client) -> Unit,
    private val client: Client,
) : () -> Unit {
    override fun invoke() {
        add(client)
    }
}
