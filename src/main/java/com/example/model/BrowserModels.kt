/*
 * Plain data types for the browser UI: tabs with their live page state, history, bookmarks,
 * downloads, earning tasks, and the supported search engines.
 */
package com.example.model

data class TabItem(
    val id: String,
    val title: String,
    val url: String,
    val isIncognito: Boolean = false,
    val isDesktopSite: Boolean = false,
    val isLoading: Boolean = false,
    val progress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false
)

/**
 * The timestamp defaults to the moment the item is constructed, in epoch milliseconds.
 */
data class HistoryItem(
    val id: String,
    val title: String,
    val url: String,
    val timestamp: Long = System.currentTimeMillis()
)

data class BookmarkItem(
    val id: String,
    val title: String,
    val url: String
)

data class DownloadItem(
    val id: String,
    val fileName: String,
    val url: String,
    val timestamp: Long,
    val mimeType: String
)

data class EarningTask(
    val id: String,
    val title: String,
    val description: String,
    val rewardCoins: Int,
    val isCompleted: Boolean
)

/**
 * Each prefix already ends with its query parameter and equals sign, so appending the query text
 * gives a complete search URL.
 */
enum class SearchEngine(val displayName: String, val searchUrlPrefix: String) {
    GOOGLE("Google", "https://www.google.com/search?q="),
    BING("Bing", "https://www.bing.com/search?q="),
    DUCKDUCKGO("DuckDuckGo", "https://duckduckgo.com/?q="),
    YAHOO("Yahoo", "https://search.yahoo.com/search?p=")
}
