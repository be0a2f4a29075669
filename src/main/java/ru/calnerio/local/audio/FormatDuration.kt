package ru.calnerio.local.audio

/** Minutes and seconds of a duration in milliseconds: 90_500 gives "1:30", 900_000 gives "15:00". */
fun formatDuration(ms: Long): String = "${ms / 60_000}:${(ms / 1_000 % 60).toString().padStart(2, '0')}"

@JvmName("formatDurationOf")
fun Long.formatDuration(): String = formatDuration(this)
