package ru.calnerio.local

import android.net.Network

/** Reports a network's changed validation state. */
internal suspend fun networkCapabilitiesChanged(model: MemoViewModel, network: Network, validated: Boolean) {
    // The network's string form is its key, the same one networkLost reports.
    model.networkStateChanged(network.toString(), validated)
}
