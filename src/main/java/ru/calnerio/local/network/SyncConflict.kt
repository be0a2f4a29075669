package ru.calnerio.local.network

import org.json.JSONObject

/** Конфликт синхронизации: локальная запись и её серверная версия. */
data class SyncConflict(val local: JSONObject, val remote: RemoteRecord)
