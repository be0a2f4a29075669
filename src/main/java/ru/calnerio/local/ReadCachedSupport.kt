package ru.calnerio.local

import org.json.JSONObject

/** Reads the cached support answer for [scope]. */
internal suspend fun readCachedSupport(model: MemoViewModel, scope: String): JSONObject? =
    model.supportStore.readSupport(scope)
