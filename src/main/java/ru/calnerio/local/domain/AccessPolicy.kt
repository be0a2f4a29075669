/*
 * Decides whether entries, clients, folder switches and writes are allowed, from a subscription
 * flag or an Entitlement plus the client count. The Entitlement checks settle LOCAL_PREVIEW and
 * READ_ONLY directly. The other modes fall back to the boolean checks, where a subscription only
 * counts while validUntil is after the given instant.
 */
package ru.calnerio.local.domain

import java.time.Instant

object AccessPolicy {
    const val FREE_CLIENT_LIMIT = 15
    const val ENTRY_MESSAGE = "В рабочей папке больше 15 клиентов. Для создания новых записей нужен действующий абонемент. Просмотр, редактирование, экспорт и резервные копии доступны."
    const val CLIENT_MESSAGE = "Бесплатно можно вести до 15 клиентов включительно. Для добавления следующего клиента нужен действующий абонемент."
    const val FOLDER_MESSAGE = "Без абонемента доступна одна основная рабочая папка. Для переключения на другую войдите в аккаунт с действующим абонементом. Перенос и восстановление основной папки доступны бесплатно."

    /**
     * Inclusive limit: with 15 clients a free user may still create entries, but with 16 they may
     * not.
     */
    fun canCreateEntry(subscribed: Boolean, clientCount: Int): Boolean =
        subscribed || clientCount <= FREE_CLIENT_LIMIT

    /**
     * Strict less-than, so 14 clients allows a fifteenth and 15 blocks the sixteenth.
     */
    fun canCreateClient(subscribed: Boolean, clientCount: Int): Boolean =
        subscribed || clientCount < FREE_CLIENT_LIMIT

    fun canReadOrExport(@Suppress("UNUSED_PARAMETER") entitlement: Entitlement): Boolean = true

    fun canAddClient(entitlement: Entitlement, clientCount: Int, at: Instant): Boolean =
        when (entitlement.mode) {
            AccessMode.LOCAL_PREVIEW -> true
            AccessMode.READ_ONLY -> false
            else -> canCreateClient(
                subscribed = entitlement.mode == AccessMode.SUBSCRIBED &&
                    entitlement.validUntil?.isAfter(at) == true,
                clientCount = clientCount
            )
        }

    /**
     * Without a subscription this allows the primary folder, any folder when no primary is set, or
     * the non-null current folder.
     */
    fun canOpenFolder(
        subscribed: Boolean,
        primary: String?,
        candidate: String?,
        current: String? = null
    ): Boolean = subscribed || primary == null || primary == candidate || (candidate != null && candidate == current)

    fun canWrite(entitlement: Entitlement, clientCount: Int, at: Instant): Boolean =
        when (entitlement.mode) {
            AccessMode.LOCAL_PREVIEW -> true
            AccessMode.READ_ONLY -> false
            AccessMode.FREE -> canCreateEntry(false, clientCount)
            // A SUBSCRIBED mode whose validUntil is null or not after `at` is treated like FREE.
            AccessMode.SUBSCRIBED -> canCreateEntry(
                subscribed = entitlement.validUntil?.isAfter(at) == true,
                clientCount = clientCount
            )
        }
}
