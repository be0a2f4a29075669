/*
 * An IOException for processing that is not finished yet, carrying a retry delay and an accepted
 * flag.
 */
package ru.calnerio.local.network

import java.io.IOException

class ProcessingPendingException(
    message: String,
    val retryAfter: Long = 15L,
    val accepted: Boolean = true
) : IOException(message)
