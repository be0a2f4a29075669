/*
 * Represents one news entry and converts it to and from JSON, checking every field when reading.
 */
package ru.calnerio.local.network

import org.json.JSONException
import org.json.JSONObject

data class NewsItem(
    val id: String,
    val title: String,
    val body: String,
    val publishedAt: String,
    val revision: String
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("body", body)
        .put("publishedAt", publishedAt)
        .put("revision", revision)

    companion object {
        @Throws(JSONException::class)
        fun read(j: JSONObject): NewsItem {
            // A missing key makes getString throw JSONException.
            val id = j.getString("id")
            val title = j.getString("title")
            val body = j.getString("body")
            val revision = j.getString("revision")
            // The id follows the same 1 to 18 digit rule as NewsApi's cursor, and the revision
            // must be 64 lowercase hex characters.
            require(id.matches(Regex("[1-9][0-9]{0,17}")))
            require(title.length in 1..200)
            require(body.length in 1..10_000)
            require(revision.matches(Regex("[a-f0-9]{64}")))
            val published = j.getString("publishedAt")
            // publishedAt is only capped at 32 characters; its format is not checked.
            require(published.length <= 32)
            return NewsItem(id, title, body, published, revision)
        }
    }
}
