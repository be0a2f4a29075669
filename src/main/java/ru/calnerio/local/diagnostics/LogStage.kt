/*
 * Closed set of five stage constants, in declaration order.
 */
package ru.calnerio.local.diagnostics

enum class LogStage { CONNECT, TLS, UPLOAD, WAIT_RESPONSE, DOWNLOAD }
