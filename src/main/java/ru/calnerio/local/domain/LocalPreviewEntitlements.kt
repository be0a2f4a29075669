/*
 * Every call to current returns an entitlement in LOCAL_PREVIEW access mode.
 */
package ru.calnerio.local.domain

class LocalPreviewEntitlements : EntitlementProvider {
    override fun current(): Entitlement =
        Entitlement(AccessMode.LOCAL_PREVIEW)
}
