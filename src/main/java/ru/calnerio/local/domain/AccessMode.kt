/*
 * The four access modes that AccessPolicy switches on for permissions.
 */
package ru.calnerio.local.domain

enum class AccessMode { LOCAL_PREVIEW, FREE, SUBSCRIBED, READ_ONLY }
