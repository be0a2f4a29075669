/*
 * Enumerates the four sync states a record can be tracked with.
 */
package ru.calnerio.local.domain

enum class SyncStatus { LOCAL_ONLY, PENDING, SYNCED, CONFLICT }
