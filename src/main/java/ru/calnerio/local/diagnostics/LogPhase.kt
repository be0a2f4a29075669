/*
 * Phases an event can record; a span ends as OK, ERROR or CANCELLED.
 */
package ru.calnerio.local.diagnostics

internal enum class LogPhase { START, OK, ERROR, CANCELLED, STATE }
