/*
 * Closed set of four provider constants, in declaration order.
 */
package ru.calnerio.local.diagnostics

enum class LogProvider { YANDEX, WEBDAV, ANDROID_FOLDER, SITE }
