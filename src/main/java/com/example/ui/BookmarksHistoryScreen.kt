/*
 * Three-tab screen listing bookmarks, history and downloads. Each list is collected from the view
 * model's flows with lifecycle awareness and drawn by the shared EntryList. Tapping a bookmark or
 * history entry passes its URL to onNavigateToSubscription, while downloads cannot be tapped.
 * Bookmarks can be removed one at a time; history and downloads have only a clear-all button.
 */
package com.example.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.viewmodel.BrowserViewModel

@Composable
fun BookmarksHistoryScreen(viewModel: BrowserViewModel, onNavigateBack: () -> Unit, onNavigateToSubscription: (String) -> Unit) {
    val bookmarks by viewModel.bookmarks.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val downloads by viewModel.downloads.collectAsStateWithLifecycle()
    // rememberSaveable keeps the selected tab across configuration changes and process recreation.
    var sel by rememberSaveable { mutableIntStateOf(0) }
    SubScreen("Bookmarks & History", onNavigateBack) {
        TabRow(selectedTabIndex = sel) {
            listOf("Bookmarks", "History", "Downloads").forEachIndexed { i, s ->
                Tab(selected = sel == i, onClick = { sel = i }, text = { Text(s) })
            }
        }
        when (sel) {
            // The trailing slot adds a delete button to each bookmark; the other tabs use the
            // empty default.
            0 -> EntryList(bookmarks, "No bookmarks", { it.id }, { it.title }, { it.url }, { onNavigateToSubscription(it.url) }) {
                IconButton(onClick = { viewModel.removeBookmark(it.id) }) { Icon(Icons.Default.Delete, "Remove bookmark") }
            }
            1 -> {
                TextButton(onClick = { viewModel.clearHistory() }) { Text("Clear History") }
                EntryList(history, "No history", { it.id }, { it.title }, { it.url }, { onNavigateToSubscription(it.url) })
            }
            else -> {
                TextButton(onClick = { viewModel.clearDownloads() }) { Text("Clear Downloads") }
                // A null onClick makes download rows display-only.
                EntryList(downloads, "No downloads", { it.id }, { it.fileName }, { it.url }, null)
            }
        }
    }
}

/**
 * Generic list: the selectors pull the key, title and subtitle out of each item, so one layout
 * serves all three tabs. When the list is empty, the placeholder text is shown above an empty
 * LazyColumn.
 */
@Composable
private fun <T> EntryList(
    list: List<T>, empty: String, id: (T) -> Any, title: (T) -> String, sub: (T) -> String,
    onClick: ((T) -> Unit)?, trailing: @Composable (T) -> Unit = {}
) {
    if (list.isEmpty()) Text(empty, Modifier.padding(16.dp))
    LazyColumn {
        items(count = list.size, key = ItemKeyAt(id, list)) { i ->
            val e = list[i]
            // With a null onClick, clickable is disabled, so the row reacts to no taps.
            Row(
                Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke(e) }.padding(12.dp, 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // Titles and subtitles are each cut to one line.
                    Text(title(e), maxLines = 1)
                    Text(sub(e), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
                trailing(e)
            }
            HorizontalDivider()
        }
    }
}
