/*
 * Keys for event counts. Each name is written to JSON in lowercase, so DURATION_MS becomes
 * duration_ms.
 */
package ru.calnerio.local.diagnostics

internal enum class LogMetric {
  FILES,
  CLIENTS,
  MEETINGS,
  BYTES,
  REQUEST_BYTES,
  HTTP_STATUS,
  ATTEMPT,
  DURATION_MS,
  PREPARATION_MS,
  EXCHANGE_MS,
  SAVING_MS,
  CHANGES,
  CONFLICTS,
  ONLINE,
  WIFI,
  CELLULAR,
  VPN,
  METERED,
  FOREGROUND,
  OPENED,
  BUSY,
  SDK,
  FREE_BYTES,
  HEAP_BYTES,
  DROPPED_EVENTS,
  CONNECT_MS,
  TLS_MS,
  DIRECTORY_QUERIES,
  NETWORK_VALIDATED_EVENT
}
