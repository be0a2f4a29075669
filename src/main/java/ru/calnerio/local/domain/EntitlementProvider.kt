/*
 * Declares a single method that supplies the current entitlement on each call.
 */
package ru.calnerio.local.domain

interface EntitlementProvider { fun current(): Entitlement }
