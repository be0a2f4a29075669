/*
 * Maps provider ids to display titles, and any other value gets the unavailable title.
 */
package ru.calnerio.local.network

fun providerTitle(provider: String) = when (provider) { "yandex" -> "Яндекс"; "openai" -> "OpenAI"; else -> "Недоступно" }
