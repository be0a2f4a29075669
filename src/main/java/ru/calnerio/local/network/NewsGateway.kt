/*
 * Fetches a news page; a null before sends no cursor.
 */
package ru.calnerio.local.network

interface NewsGateway {
    suspend fun fetch(before: String? = null): NewsPage
}
