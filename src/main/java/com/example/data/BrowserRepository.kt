package com.example.data

import android.content.Context
import androidx.room.withTransaction
import com.example.data.local.BookmarkDao
import com.example.data.local.BookmarkEntity
import com.example.data.local.BrowserDatabase
import com.example.data.local.DownloadDao
import com.example.data.local.DownloadEntity
import com.example.data.local.HistoryDao
import com.example.data.local.HistoryEntity
import com.example.data.local.TabDao
import com.example.data.local.TabEntity
import com.example.model.BookmarkItem
import com.example.model.DownloadItem
import com.example.model.HistoryItem
import com.example.model.SearchEngine
import com.example.model.TabItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Main repository handling browser tabs, browsing history, bookmarks, downloads,
 * and settings and coin data kept in SharedPreferences.
 */
class BrowserRepository(context: Context) {

    private val db = BrowserDatabase.getDatabase(context)
    private val tabDao = db.tabDao()
    private val historyDao = db.historyDao()
    private val bookmarkDao = db.bookmarkDao()
    private val downloadDao = db.downloadDao()

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        // Default URL for the initial tab and for stored tabs without a URL
        const val DEFAULT_HOME_URL = "https://pr.social/tasks"
        const val PREFS_NAME = "auto_earning_browser_prefs"

        const val KEY_AUTO_INSTAGRAM_FOLLOW = "auto_task_instagram_follow"
        const val KEY_AUTO_INSTAGRAM_LIKE = "auto_task_instagram_like"
        const val KEY_AUTO_TIKTOK_FOLLOW = "auto_task_tiktok_follow"
        const val KEY_AUTO_TIKTOK_LIKE = "auto_task_tiktok_like"
        const val KEY_AUTO_YOUTUBE_SUBSCRIBE = "auto_task_youtube_subscribe"
    }

    // --- Browser Tabs ---
    val allTabsFlow: Flow<List<TabItem>> = tabDao.getAllTabs().map { list ->
        list.map { it.toModel() }
    }

    suspend fun getInitialTabs(): List<TabItem> {
        val currentTabs = tabDao.getTabsList()
        return if (currentTabs.isNotEmpty()) {
            currentTabs.map { 
                val model = it.toModel()
                if (model.url.isEmpty()) {
                    model.copy(url = DEFAULT_HOME_URL, title = "Auto Earning Tasks")
                } else {
                    model
                }
            }
        } else {
            // Insert initial tab
            val initialTab = TabItem(
                id = UUID.randomUUID().toString(),
                title = "Auto Earning Tasks",
                url = DEFAULT_HOME_URL
            )
            tabDao.insertTab(TabEntity.fromModel(initialTab, 0))
            listOf(initialTab)
        }
    }

    suspend fun saveTab(tab: TabItem, order: Int = 0) {
        if (!tab.isIncognito) {
            tabDao.insertTab(TabEntity.fromModel(tab, order))
        }
    }

    suspend fun saveAllTabs(tabs: List<TabItem>) = db.withTransaction {
        val nonIncognito = tabs.filter { !it.isIncognito }
        tabDao.deleteAllTabs()
        tabDao.insertAllTabs(nonIncognito.mapIndexed { index, tab ->
            TabEntity.fromModel(tab, index)
        })
    }

    suspend fun deleteTab(tabId: String) {
        tabDao.deleteTabById(tabId)
    }

    suspend fun deleteAllTabs() {
        tabDao.deleteAllTabs()
    }

    // --- History ---
    val allHistoryFlow: Flow<List<HistoryItem>> = historyDao.getAllHistory().map { list ->
        list.map { it.toModel() }
    }

    suspend fun addHistory(item: HistoryItem) {
        historyDao.insertHistory(HistoryEntity.fromModel(item))
    }

    suspend fun clearHistory() {
        historyDao.deleteAllHistory()
    }

    // --- Bookmarks ---
    val allBookmarksFlow: Flow<List<BookmarkItem>> = bookmarkDao.getAllBookmarks().map { list ->
        list.map { it.toModel() }
    }

    suspend fun seedDefaultBookmarksIfEmpty() {
        val current = bookmarkDao.getBookmarksList()
        if (current.isEmpty()) {
            val defaults = listOf(
                BookmarkItem(id = UUID.randomUUID().toString(), title = "Google", url = "https://www.google.com"),
                BookmarkItem(id = UUID.randomUUID().toString(), title = "YouTube", url = "https://www.youtube.com"),
                BookmarkItem(id = UUID.randomUUID().toString(), title = "Facebook", url = "https://m.facebook.com"),
                BookmarkItem(id = UUID.randomUUID().toString(), title = "Twitter / X", url = "https://twitter.com"),
                BookmarkItem(id = UUID.randomUUID().toString(), title = "Wikipedia", url = "https://www.wikipedia.org"),
                BookmarkItem(id = UUID.randomUUID().toString(), title = "GitHub", url = "https://github.com"),
                BookmarkItem(id = UUID.randomUUID().toString(), title = "Reddit", url = "https://www.reddit.com")
            )
            bookmarkDao.insertAllBookmarks(defaults.map { BookmarkEntity.fromModel(it) })
        }
    }

    suspend fun addBookmark(item: BookmarkItem) {
        bookmarkDao.insertBookmark(BookmarkEntity.fromModel(item))
    }

    suspend fun removeBookmark(id: String) {
        bookmarkDao.deleteBookmarkById(id)
    }

    // --- Downloads ---
    val allDownloadsFlow: Flow<List<DownloadItem>> = downloadDao.getAllDownloads().map { list ->
        list.map { it.toModel() }
    }

    suspend fun addDownload(item: DownloadItem) {
        downloadDao.insertDownload(DownloadEntity.fromModel(item))
    }

    suspend fun clearDownloads() {
        downloadDao.deleteAllDownloads()
    }

    // --- SharedPreferences Settings ---
    fun getActiveTabId(): String? {
        return prefs.getString("active_tab_id", null)
    }

    fun setActiveTabId(id: String) {
        prefs.edit().putString("active_tab_id", id).apply()
    }

    fun getCoinBalance(): Int {
        return prefs.getInt("coin_balance", 200) // Start with 200 coins
    }

    fun setCoinBalance(coins: Int) {
        prefs.edit().putInt("coin_balance", coins).apply()
    }

    fun getBrowsingSeconds(): Int {
        return prefs.getInt("browsing_seconds", 0)
    }

    fun setBrowsingSeconds(seconds: Int) {
        prefs.edit().putInt("browsing_seconds", seconds).apply()
    }

    fun isDailyCheckedIn(): Boolean {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val lastCheckIn = prefs.getString("last_check_in_date", "")
        return today == lastCheckIn
    }

    fun setDailyCheckedIn() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        prefs.edit().putString("last_check_in_date", today).apply()
    }

    fun isAdBlockerEnabled(): Boolean {
        return prefs.getBoolean("ad_blocker_enabled", true)
    }

    fun setAdBlockerEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("ad_blocker_enabled", enabled).apply()
    }

    fun isDataSaverEnabled(): Boolean {
        return prefs.getBoolean("data_saver_enabled", true)
    }

    fun setDataSaverEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("data_saver_enabled", enabled).apply()
    }

    fun getSearchEngine(): SearchEngine {
        val name = prefs.getString("search_engine", SearchEngine.GOOGLE.name) ?: SearchEngine.GOOGLE.name
        return try {
            SearchEngine.valueOf(name)
        } catch (e: Exception) {
            SearchEngine.GOOGLE
        }
    }

    fun setSearchEngine(engine: SearchEngine) {
        prefs.edit().putString("search_engine", engine.name).apply()
    }

    fun isAutoInstagramFollowEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_INSTAGRAM_FOLLOW, true)
    }
    fun setAutoInstagramFollowEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_INSTAGRAM_FOLLOW, enabled).apply()
    }

    fun isAutoInstagramLikeEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_INSTAGRAM_LIKE, true)
    }
    fun setAutoInstagramLikeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_INSTAGRAM_LIKE, enabled).apply()
    }

    fun isAutoTiktokFollowEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_TIKTOK_FOLLOW, true)
    }
    fun setAutoTiktokFollowEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_TIKTOK_FOLLOW, enabled).apply()
    }

    fun isAutoTiktokLikeEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_TIKTOK_LIKE, true)
    }
    fun setAutoTiktokLikeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_TIKTOK_LIKE, enabled).apply()
    }

    fun isAutoYoutubeSubscribeEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_YOUTUBE_SUBSCRIBE, true)
    }
    fun setAutoYoutubeSubscribeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_YOUTUBE_SUBSCRIBE, enabled).apply()
    }
}
