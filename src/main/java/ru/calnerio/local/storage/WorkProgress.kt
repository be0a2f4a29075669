/*
 * A labelled progress value: a completed count out of a total, both zero by default.
 */
package ru.calnerio.local.storage

data class WorkProgress(
    val label: String,
    val completed: Int = 0,
    val total: Int = 0,
)
