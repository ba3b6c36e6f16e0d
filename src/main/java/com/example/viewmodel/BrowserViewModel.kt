/*
 * Holds the browser screen's state as flows: the open tabs and the active tab id, bookmarks,
 * history and downloads from the repository, the coin balance, browsing time, earning tasks and
 * settings. Tab changes update the in-memory flow at once. Most of them then save the whole tab
 * list to the repository in a coroutine, while the active tab id is written directly. On
 * construction, init restores saved tabs in the background and starts a one-second loop that adds
 * up browsing time and awards coins. Task rewards go through completeTask, which credits each task
 * only while it is still incomplete.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.BrowserRepository
import com.example.model.BookmarkItem
import com.example.model.DownloadItem
import com.example.model.EarningTask
import com.example.model.HistoryItem
import com.example.model.SearchEngine
import com.example.model.TabItem
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BrowserViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BrowserRepository(application)

    // Tabs State Management
    private val _navigationEvent = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 1)
    /**
     * Each event carries the tab id and the resolved URL. The buffer of one lets tryEmit succeed
     * without suspending while a collector is busy. If the buffer is already full, tryEmit returns
     * false and that event is lost.
     */
    val navigationEvent: SharedFlow<Pair<String, String>> = _navigationEvent.asSharedFlow()

    /**
     * The id is random on every construction. This tab only shows until loadPersistedData replaces
     * it with saved tabs.
     */
    private val defaultTabId = UUID.randomUUID().toString()
    private val defaultTab = TabItem(
        id = defaultTabId,
        title = "Auto Earning Tasks",
        url = "https://earn-hub.example/tasks"
    )

    /**
     * closeTab and closeAllTabs both leave at least one tab in this list.
     */
    private val _tabs = MutableStateFlow<List<TabItem>>(listOf(defaultTab))
    val tabs: StateFlow<List<TabItem>> = _tabs

    /**
     * setActiveTab only accepts ids present in _tabs. Other writers take the id from a tab they
     * have just added or selected.
     */
    private val _activeTabId = MutableStateFlow(defaultTabId)
    val activeTabId: StateFlow<String> = _activeTabId

    // History & Bookmarks from the repository
    val bookmarks = repository.allBookmarksFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * WhileSubscribed(5000) keeps collecting from the repository for five seconds after the last
     * subscriber leaves, so a brief UI rebuild does not restart the query. Each flow reads as an
     * empty list until its first emission.
     */
    val history = repository.allHistoryFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val downloads = repository.allDownloadsFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Rewards/Earn State
    private val _coinBalance = MutableStateFlow(repository.getCoinBalance())
    val coinBalance: StateFlow<Int> = _coinBalance

    /**
     * These starting values are read synchronously from the repository while the view model is
     * being built.
     */
    private val _browsingSeconds = MutableStateFlow(repository.getBrowsingSeconds())
    val browsingSeconds: StateFlow<Int> = _browsingSeconds

    private val _isDailyCheckedIn = MutableStateFlow(repository.isDailyCheckedIn())
    val isDailyCheckedIn: StateFlow<Boolean> = _isDailyCheckedIn

    // Earning Tasks items
    private val _earningTasks = MutableStateFlow(
        listOf(
            EarningTask("1", "Daily Check-in", "Claim your daily browsing bonus", 50, repository.isDailyCheckedIn()),
            EarningTask("2", "Fast Browse 5 mins", "Keep browsing to earn passive coins", 100, repository.getBrowsingSeconds() >= 300),
            EarningTask("3", "Visit 3 Partner Sites", "Explore featured web partners", 75, false),
            EarningTask("4", "Enable Ad Blocker", "Supercharge your speed & data savings", 30, repository.isAdBlockerEnabled()),
            EarningTask("5", "Open 3 Tabs", "Experience multi-tab multitasking", 40, false)
        )
    )
    /**
     * Tasks 1, 2 and 4 take their initial completion from stored state. Tasks 3 and 5 start
     * incomplete on every construction, and only completeTask or claimDailyCheckIn mark them done.
     */
    val earningTasks: StateFlow<List<EarningTask>> = _earningTasks

    // Settings state
    private val _isAdBlockerEnabled = MutableStateFlow(repository.isAdBlockerEnabled())
    val isAdBlockerEnabled: StateFlow<Boolean> = _isAdBlockerEnabled

    private val _isDataSaverEnabled = MutableStateFlow(repository.isDataSaverEnabled())
    val isDataSaverEnabled: StateFlow<Boolean> = _isDataSaverEnabled

    private val _searchEngine = MutableStateFlow(repository.getSearchEngine())
    val searchEngine: StateFlow<SearchEngine> = _searchEngine

    // Passive browsing coin timer job
    private var passiveTimerJob: Job? = null

    /**
     * loadPersistedData only launches a coroutine, so the timer may start while _tabs still holds
     * the default tab.
     */
    init {
        loadPersistedData()
        startPassiveEarningTimer()
    }

    /**
     * Bookmarks are seeded before the tabs are read. If no tabs are stored, the default tab stays
     * and is not saved until some later change writes the list. A saved active id is kept only if
     * it matches a restored tab. Otherwise the first tab becomes active and is stored.
     */
    private fun loadPersistedData() {
        viewModelScope.launch {
            // Seed default bookmarks if none are stored
            repository.seedDefaultBookmarksIfEmpty()

            // Load and restore persisted tabs
            val initialTabs = repository.getInitialTabs()
            if (initialTabs.isNotEmpty()) {
                _tabs.value = initialTabs
                val savedActiveId = repository.getActiveTabId()
                if (savedActiveId != null && initialTabs.any { it.id == savedActiveId }) {
                    _activeTabId.value = savedActiveId
                } else {
                    _activeTabId.value = initialTabs.first().id
                    repository.setActiveTabId(initialTabs.first().id)
                }
            }
        }
    }

    /**
     * Cancelling any earlier job prevents two loops from counting at once. The loop ends only when
     * viewModelScope is cancelled, and it counts whether or not a page is loading.
     */
    private fun startPassiveEarningTimer() {
        passiveTimerJob?.cancel()
        passiveTimerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                _browsingSeconds.value += 1

                // Update repository with new seconds
                repository.setBrowsingSeconds(_browsingSeconds.value)

                // Award passive coins every 30 seconds
                if (_browsingSeconds.value % 30 == 0) {
                    _coinBalance.value += 5
                    repository.setCoinBalance(_coinBalance.value)
                }

                // If reached 5 minutes (300s), complete the timer task
                if (_browsingSeconds.value >= 300) {
                    // This call repeats on every tick after 300 seconds, but completeTask credits
                    // task 2 only once.
                    completeTask("2")
                }
            }
        }
    }

    // --- TAB OPERATIONS ---
    fun updateTabUrl(tabId: String, url: String, title: String) {
        val tabsList = _tabs.value
        // An unknown tabId yields false here: no tab changes, but the URL is still recorded in
        // history.
        val isIncognito = tabsList.find { it.id == tabId }?.isIncognito ?: false

        val updatedTabs = tabsList.map {
            if (it.id == tabId) {
                // A blank page title falls back to the URL. The history entry below uses the same
                // fallback.
                it.copy(url = url, title = title.ifEmpty { url })
            } else {
                it
            }
        }
        _tabs.value = updatedTabs

        viewModelScope.launch {
            repository.saveAllTabs(updatedTabs)

            // Save into browsing history if this is NOT an incognito tab and it's a real URL
            if (!isIncognito && url.isNotEmpty() && !url.startsWith("about:")) {
                repository.addHistory(
                    HistoryItem(
                        id = UUID.randomUUID().toString(),
                        title = title.ifEmpty { url },
                        url = url
                    )
                )
            }
        }
    }

    /**
     * Loading progress is only kept in memory and is not saved with the tabs.
     */
    fun updateTabLoading(tabId: String, isLoading: Boolean, progress: Int) {
        _tabs.value = _tabs.value.map {
            if (it.id == tabId) {
                it.copy(isLoading = isLoading, progress = progress)
            } else {
                it
            }
        }
    }

    fun updateTabNavState(tabId: String, canGoBack: Boolean, canGoForward: Boolean) {
        _tabs.value = _tabs.value.map {
            if (it.id == tabId) {
                it.copy(canGoBack = canGoBack, canGoForward = canGoForward)
            } else {
                it
            }
        }
    }

    /**
     * newState is captured inside the map. If no tab matches, the method returns false and the
     * saved list is unchanged.
     */
    fun toggleDesktopSite(tabId: String): Boolean {
        var newState = false
        val updatedTabs = _tabs.value.map {
            if (it.id == tabId) {
                newState = !it.isDesktopSite
                it.copy(isDesktopSite = newState)
            } else {
                it
            }
        }
        _tabs.value = updatedTabs

        viewModelScope.launch {
            repository.saveAllTabs(updatedTabs)
        }
        return newState
    }

    fun addNewTab(initialUrl: String = "", isIncognito: Boolean = false): String {
        val newId = UUID.randomUUID().toString()
        val defaultUrl = initialUrl.ifEmpty { "https://earn-hub.example/tasks" }
        val newTab = TabItem(
            id = newId,
            title = if (isIncognito) "New Incognito Tab" else "Auto Earning Tasks",
            url = defaultUrl,
            isIncognito = isIncognito
        )
        val currentTabs = _tabs.value + newTab
        _tabs.value = currentTabs
        // The new tab becomes active at once. Its id is saved synchronously, while the list itself
        // is saved in a coroutine.
        _activeTabId.value = newId
        repository.setActiveTabId(newId)

        viewModelScope.launch {
            repository.saveAllTabs(currentTabs)
        }

        // Check if opened 3 tabs
        if (currentTabs.size >= 3) {
            completeTask("5")
        }
        return newId
    }

    fun closeTab(tabId: String) {
        val currentTabs = _tabs.value
        // With one tab left, whatever id is passed, the list is replaced by a fresh default tab
        // with a new id.
        if (currentTabs.size <= 1) {
            // Don't close last tab, just reset to fresh default state
            val newId = UUID.randomUUID().toString()
            val resetTabs = listOf(TabItem(id = newId, title = "Auto Earning Tasks", url = "https://earn-hub.example/tasks"))
            _tabs.value = resetTabs
            _activeTabId.value = newId
            repository.setActiveTabId(newId)
            viewModelScope.launch {
                repository.saveAllTabs(resetTabs)
            }
            return
        }

        val indexToClose = currentTabs.indexOfFirst { it.id == tabId }
        val newTabs = currentTabs.filter { it.id != tabId }
        _tabs.value = newTabs

        // Select active tab if we closed currently selected tab
        if (_activeTabId.value == tabId) {
            // The tab to the left of the closed one becomes active. For example, closing active C
            // in [A, B, C, D] (index 2) selects index 1, B. Closing index 0 selects the old second
            // tab, now at index 0. coerceIn keeps the index within the shortened list.
            val nextIndex = if (indexToClose > 0) indexToClose - 1 else 0
            val nextTabId = newTabs[nextIndex.coerceIn(0, newTabs.size - 1)].id
            _activeTabId.value = nextTabId
            repository.setActiveTabId(nextTabId)
        }

        viewModelScope.launch {
            repository.saveAllTabs(newTabs)
        }
    }

    /**
     * Every tab, incognito ones included, is discarded for a single new default tab.
     */
    fun closeAllTabs() {
        val newId = UUID.randomUUID().toString()
        val freshTabs = listOf(TabItem(id = newId, title = "Auto Earning Tasks", url = "https://earn-hub.example/tasks"))
        _tabs.value = freshTabs
        _activeTabId.value = newId
        repository.setActiveTabId(newId)
        viewModelScope.launch {
            repository.saveAllTabs(freshTabs)
        }
    }

    /**
     * Ids that are not in the list are ignored, so the active id always names an existing tab.
     */
    fun setActiveTab(tabId: String) {
        if (_tabs.value.any { it.id == tabId }) {
            _activeTabId.value = tabId
            repository.setActiveTabId(tabId)
        }
    }

    // Load URL dynamically in the active tab and notify the UI via navigationEvent
    fun loadUrlInActiveTab(url: String) {
        val currentActiveId = _activeTabId.value
        // An empty input resolves to "", which is stored as the tab URL and emitted as is.
        val resolvedUrl = formatQueryOrUrl(url)

        val updatedTabs = _tabs.value.map {
            if (it.id == currentActiveId) {
                // The title is set to the URL until updateTabUrl reports the page's real title.
                it.copy(url = resolvedUrl, title = resolvedUrl)
            } else {
                it
            }
        }
        _tabs.value = updatedTabs
        // The event is emitted after _tabs is updated, so a collector that reads tabs already sees
        // the new URL.
        _navigationEvent.tryEmit(Pair(currentActiveId, resolvedUrl))

        viewModelScope.launch {
            repository.saveAllTabs(updatedTabs)
        }
    }

    fun formatQueryOrUrl(input: String): String {
        val text = input.trim()
        if (text.isEmpty()) return ""

        // If starts with http/https, about: or file://, return as is
        if (text.startsWith("http://") || text.startsWith("https://") || text.startsWith("about:") || text.startsWith("file://")) {
            return text
        }

        // If it looks like a domain name (e.g., contains dot and no spaces)
        if (text.contains(".") && !text.contains(" ") && !text.startsWith("www.")) {
            return "https://$text"
        }

        if (text.startsWith("www.")) {
            return "https://$text"
        }

        // Otherwise, perform the configured search query
        return _searchEngine.value.searchUrlPrefix + URLEncoder.encode(text, "UTF-8")
    }

    // --- BOOKMARK OPERATIONS ---
    fun addBookmark(title: String, url: String) {
        // A bookmark needs a URL. A blank title is replaced by the URL.
        if (url.isEmpty()) return
        viewModelScope.launch {
            repository.addBookmark(BookmarkItem(UUID.randomUUID().toString(), title.ifEmpty { url }, url))
        }
    }

    fun removeBookmark(id: String) {
        viewModelScope.launch {
            repository.removeBookmark(id)
        }
    }

    // --- HISTORY CLEARANCE ---
    fun clearHistory() {
        viewModelScope.launch {
            repository.clearHistory()
        }
    }

    // --- DOWNLOAD OPERATIONS ---
    fun addDownload(fileName: String, url: String, mimeType: String) {
        // The timestamp is taken when the call is made, not when the repository insert runs.
        val item = DownloadItem(UUID.randomUUID().toString(), fileName, url, System.currentTimeMillis(), mimeType)
        viewModelScope.launch {
            repository.addDownload(item)
        }
    }

    fun clearDownloads() {
        viewModelScope.launch {
            repository.clearDownloads()
        }
    }

    // --- REWARDS & COINS ACTIONS ---
    fun claimDailyCheckIn() {
        // The flag stops a second claim, including when check-in was already stored at startup.
        // Task 1 is marked done here directly rather than through completeTask, so its 50 coins
        // are credited only once.
        if (!_isDailyCheckedIn.value) {
            _isDailyCheckedIn.value = true
            _coinBalance.value += 50
            repository.setCoinBalance(_coinBalance.value)
            repository.setDailyCheckedIn()

            // Update UI item list state
            _earningTasks.value = _earningTasks.value.map {
                if (it.id == "1") it.copy(isCompleted = true) else it
            }
        }
    }

    /**
     * The coins are credited inside the map, only for the matching task that is not yet completed.
     * Unknown ids and finished tasks leave the balance unchanged. For example, the first
     * completeTask("3") adds 75, and later calls add nothing.
     */
    fun completeTask(taskId: String) {
        _earningTasks.value = _earningTasks.value.map {
            if (it.id == taskId && !it.isCompleted) {
                _coinBalance.value += it.rewardCoins
                repository.setCoinBalance(_coinBalance.value)
                it.copy(isCompleted = true)
            } else {
                it
            }
        }
    }

    // --- PRIVACY & ADBLOCK SETTINGS ---
    fun toggleAdBlocker(enabled: Boolean) {
        // The flow updates the UI at once, and the repository keeps the choice for the next
        // launch.
        _isAdBlockerEnabled.value = enabled
        repository.setAdBlockerEnabled(enabled)
    }

    fun toggleDataSaver(enabled: Boolean) {
        _isDataSaverEnabled.value = enabled
        repository.setDataSaverEnabled(enabled)
    }

    fun setSearchEngine(engine: SearchEngine) {
        _searchEngine.value = engine
        repository.setSearchEngine(engine)
    }
}
