/*
 * Room DAOs for the four browser tables. Each list is offered either as a Flow, which Room
 * re-emits whenever the table changes, or as a one-shot suspend query. Every insert uses REPLACE,
 * so writing an item with an existing id overwrites that row instead of failing.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TabDao {
    /**
     * Tabs are returned in their stored tabOrder, the position that the caller passes to
     * TabEntity.fromModel.
     */
    @Query("SELECT * FROM tabs ORDER BY tabOrder")
    fun getAllTabs(): Flow<List<TabEntity>>

    @Query("SELECT * FROM tabs ORDER BY tabOrder")
    suspend fun getTabsList(): List<TabEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTab(tab: TabEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllTabs(tabs: List<TabEntity>)

    @Query("DELETE FROM tabs WHERE id = :id")
    suspend fun deleteTabById(id: String)

    @Query("DELETE FROM tabs")
    suspend fun deleteAllTabs()
}

@Dao
interface HistoryDao {
    @Query("SELECT * FROM history ORDER BY timestamp DESC")
    fun getAllHistory(): Flow<List<HistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(item: HistoryEntity)

    @Query("DELETE FROM history")
    suspend fun deleteAllHistory()
}

@Dao
interface BookmarkDao {
    /**
     * There is no ORDER BY, so bookmarks come back in whatever order SQLite returns them.
     */
    @Query("SELECT * FROM bookmarks")
    fun getAllBookmarks(): Flow<List<BookmarkEntity>>

    @Query("SELECT * FROM bookmarks")
    suspend fun getBookmarksList(): List<BookmarkEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookmark(item: BookmarkEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllBookmarks(items: List<BookmarkEntity>)

    /**
     * Deleting an id that is not present changes nothing and does not fail.
     */
    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun deleteBookmarkById(id: String)
}

@Dao
interface DownloadDao {
    @Query("SELECT * FROM downloads ORDER BY timestamp DESC")
    fun getAllDownloads(): Flow<List<DownloadEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(item: DownloadEntity)

    @Query("DELETE FROM downloads")
    suspend fun deleteAllDownloads()
}
