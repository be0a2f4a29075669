package ru.calnerio.local

import android.net.Network

/** Reports a lost network as no longer validated. */
internal suspend fun networkLost(model: MemoViewModel, network: Network) {
    // Same string key as capability changes, so that network becomes unvalidated.
    model.networkStateChanged(network.toString(), false)
}
