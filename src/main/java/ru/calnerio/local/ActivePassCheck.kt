/*
 * Reports whether an active pass exists by asking the subscription access.
 */
package ru.calnerio.local

import ru.calnerio.local.network.SubscriptionAccess

internal class ActivePassCheck(private val access: SubscriptionAccess) : () -> Boolean {
    override fun invoke(): Boolean = access.hasActivePass()
}
