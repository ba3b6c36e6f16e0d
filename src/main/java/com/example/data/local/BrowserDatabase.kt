/*
 * Room database that keeps tabs, history, bookmarks and downloads in one file, shared process-wide
 * through getDatabase.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [TabEntity::class, HistoryEntity::class, BookmarkEntity::class, DownloadEntity::class],
    version = 1,
    exportSchema = false
)
abstract class BrowserDatabase : RoomDatabase() {
    abstract fun tabDao(): TabDao
    abstract fun historyDao(): HistoryDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var instance: BrowserDatabase? = null

        /**
         * Double-checked locking: the volatile field gives a fast path without the lock, and the
         * second check inside synchronized stops two threads from both building the database. The
         * application context keeps the singleton from holding on to an activity.
         */
        fun getDatabase(context: Context): BrowserDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, BrowserDatabase::class.java, "browser.db")
                .build()
                .also { instance = it }
        }
    }
}
