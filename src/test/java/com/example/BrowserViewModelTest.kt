/*
 * Tests BrowserViewModel directly, without UI or backend: closing and saving tabs, keeping
 * incognito pages out of history, one-time coin rewards, and turning input into addresses. Before
 * each test the database singleton is cleared, so view models open a new database. The until
 * helper drains the main looper and retries up to 500 times at 10 ms apart, about five seconds,
 * because loads and saves finish in the background.
 */
package com.example

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.BrowserRepository
import com.example.data.local.BrowserDatabase
import com.example.model.SearchEngine
import com.example.viewmodel.BrowserViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowserViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun freshDatabase() = BrowserDatabase::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    private fun until(ok: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(10) }
        fail("condition not reached")
    }

    /**
     * A view model whose first tab has loaded with the default home URL.
     */
    private fun loaded() = BrowserViewModel(app).also { vm -> until { vm.tabs.value[0].url == BrowserRepository.DEFAULT_HOME_URL } }

    @Test
    fun closingSelectsLeftNeighbourAndTabsPersistWithoutIncognito() {
        val vm = loaded()
        val a = vm.tabs.value[0].id
        val b = vm.addNewTab()
        val c = vm.addNewTab()
        // Closing active b, which sits between a and c, selects its left neighbour a. Closing a,
        // which has no left neighbour, selects c.
        vm.setActiveTab(b); vm.closeTab(b)
        assertEquals(a, vm.activeTabId.value)
        vm.closeTab(a)
        assertEquals(c, vm.activeTabId.value)
        // The incognito tab is not saved, so the stored order is c then d.
        vm.addNewTab(isIncognito = true)
        val d = vm.addNewTab()
        vm.setActiveTab(c)
        // Tabs are saved in the background: a restart comes after the last save
        until { runBlocking { BrowserRepository(app).allTabsFlow.first() }.map { it.id } == listOf(c, d) }
        // A new view model restores the saved tabs and c as the active one.
        val vm2 = BrowserViewModel(app)
        until { vm2.tabs.value.map { it.id } == listOf(c, d) }
        assertEquals(c, vm2.activeTabId.value)
        // Closing every tab leaves one new tab, and that tab is active.
        vm2.closeTab(d); vm2.closeTab(c)
        val fresh = vm2.tabs.value.single().id
        assertTrue(fresh != c && fresh == vm2.activeTabId.value)
    }

    @Test
    fun incognitoPagesStayOutOfHistory() {
        val vm = loaded()
        val secret = vm.addNewTab(isIncognito = true)
        // Both tabs get a page, but only the normal tab's URL may reach history. The check runs
        // once history is non-empty.
        vm.updateTabUrl(secret, "https://secret.example/", "S")
        vm.updateTabUrl(vm.tabs.value[0].id, "https://open.example/", "O")
        val repo = BrowserRepository(app)
        fun urls() = runBlocking { repo.allHistoryFlow.first() }.map { it.url }
        until { urls().isNotEmpty() }
        assertEquals(listOf("https://open.example/"), urls())
    }

    @Test
    fun checkInAndTasksPayOnce() {
        val vm = BrowserViewModel(app)
        val c = vm.coinBalance.value
        // The check-in, task 1 and task 3 together add 125, and the repeated claims add nothing.
        vm.claimDailyCheckIn(); vm.claimDailyCheckIn(); vm.completeTask("1")
        vm.completeTask("3"); vm.completeTask("3")
        assertEquals(c + 125, vm.coinBalance.value)
        // A second view model on the same app also refuses the check-in, so the claim is stored
        // outside the view model.
        BrowserViewModel(app).run { claimDailyCheckIn(); assertEquals(c + 125, coinBalance.value) }
    }

    @Test
    fun formatQueryOrUrlKeepsUrlsAndSearchesWithChosenEngine() {
        val vm = BrowserViewModel(app)
        listOf("http://a.example/x", "https://a.example", "about:blank", "file:///sdcard/a.html").forEach { assertEquals(it, vm.formatQueryOrUrl(it)) }
        assertEquals("https://example.com", vm.formatQueryOrUrl(" example.com "))
        assertEquals("https://www.example", vm.formatQueryOrUrl("www.example"))
        assertEquals("", vm.formatQueryOrUrl("  "))
        // Other text becomes a form-encoded search query: spaces turn into + and & into %26.
        assertEquals("https://www.google.com/search?q=cats+%26+dogs", vm.formatQueryOrUrl("cats & dogs"))
        vm.setSearchEngine(SearchEngine.DUCKDUCKGO)
        assertEquals("https://duckduckgo.com/?q=a+b", vm.formatQueryOrUrl("a b"))
    }
}
