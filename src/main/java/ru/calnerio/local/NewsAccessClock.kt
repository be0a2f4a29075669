package ru.calnerio.local

/** Default clock for news-access timestamps: the wall clock. */
val SystemNewsAccessClock: () -> Long = { System.currentTimeMillis() }
