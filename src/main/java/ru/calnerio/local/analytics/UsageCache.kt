/*
 * Loads and stores the whole usage record as one JSON object.
 */
package ru.calnerio.local.analytics

import org.json.JSONObject

interface UsageCache { fun read(): JSONObject; fun write(value: JSONObject) }
