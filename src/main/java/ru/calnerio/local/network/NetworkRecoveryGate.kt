/*
 * Remembers validated networks; update returns true only when a network becomes validated after
 * being unknown or invalidated.
 */
package ru.calnerio.local.network

class NetworkRecoveryGate {
    private val validatedNetworks = mutableSetOf<String>()
    fun update(network: String, validated: Boolean): Boolean =
        if (validated) validatedNetworks.add(network) else {
            validatedNetworks.remove(network)
            false
        }
}
