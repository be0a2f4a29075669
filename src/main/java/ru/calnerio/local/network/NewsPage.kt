/*
 * Parses one page of news from JSON, failing through require when ok is false, when there are more
 * than 30 items or repeated ids, or when nextBefore is not a positive decimal of 1 to 18 digits.
 */
package ru.calnerio.local.network

import org.json.JSONObject

data class NewsPage(val items: List<NewsItem>, val nextBefore: String?) {
    companion object {
        fun read(j: JSONObject): NewsPage {
            require(j.getBoolean("ok"))
            val array = j.getJSONArray("items")
            require(array.length() <= 30)
            val items = List(array.length()) { NewsItem.read(array.getJSONObject(it)) }
            require(items.map { it.id }.distinct().size == items.size)
            val next = if (j.isNull("nextBefore")) null else j.getString("nextBefore").also {
                require(Regex("""[1-9][0-9]{0,17}""").matches(it))
            }
            return NewsPage(items, next)
        }
    }
}
