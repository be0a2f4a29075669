/*
 * Exposes the subscription's active-pass check as a reusable boolean supplier.
 */
package ru.calnerio.local

import ru.calnerio.local.network.SubscriptionAccess

internal fun hasActivePassAccess(access: SubscriptionAccess): () -> Boolean =
    access::hasActivePass
