/*
 * Room row types for tabs, history, bookmarks and downloads, each with toModel and fromModel to
 * convert to and from the model classes. The conversions copy fields one to one, except that tabs
 * store a position and drop their live page state.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.model.BookmarkItem
import com.example.model.DownloadItem
import com.example.model.HistoryItem
import com.example.model.TabItem

@Entity(tableName = "tabs")
data class TabEntity(
    @PrimaryKey val id: String,
    val title: String,
    val url: String,
    val isIncognito: Boolean,
    val isDesktopSite: Boolean,
    val tabOrder: Int
) {
    /**
     * Loading, progress and back/forward flags are not stored, so a restored tab starts with the
     * TabItem defaults: not loading, progress 0, and no back or forward.
     */
    fun toModel() = TabItem(id = id, title = title, url = url, isIncognito = isIncognito, isDesktopSite = isDesktopSite)

    companion object {
        // The caller supplies the order because TabItem has no position field; the tab DAO sorts
        // by it when reading.
        fun fromModel(tab: TabItem, order: Int) = TabEntity(tab.id, tab.title, tab.url, tab.isIncognito, tab.isDesktopSite, order)
    }
}

@Entity(tableName = "history")
data class HistoryEntity(@PrimaryKey val id: String, val title: String, val url: String, val timestamp: Long) {
    fun toModel() = HistoryItem(id, title, url, timestamp)

    companion object {
        fun fromModel(item: HistoryItem) = HistoryEntity(item.id, item.title, item.url, item.timestamp)
    }
}

@Entity(tableName = "bookmarks")
data class BookmarkEntity(@PrimaryKey val id: String, val title: String, val url: String) {
    fun toModel() = BookmarkItem(id, title, url)

    companion object {
        fun fromModel(item: BookmarkItem) = BookmarkEntity(item.id, item.title, item.url)
    }
}

@Entity(tableName = "downloads")
data class DownloadEntity(@PrimaryKey val id: String, val fileName: String, val url: String, val timestamp: Long, val mimeType: String) {
    fun toModel() = DownloadItem(id, fileName, url, timestamp, mimeType)

    companion object {
        fun fromModel(item: DownloadItem) = DownloadEntity(item.id, item.fileName, item.url, item.timestamp, item.mimeType)
    }
}
