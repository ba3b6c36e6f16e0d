/*
 * Robolectric UI tests of the browser screen: address bar, tabs, desktop mode, bookmarks, history,
 * downloads, ad blocking, outside links, file chooser, full screen, injected script, saved state
 * and coin rewards. Each test first signs up with the free trial through start. It then calls the
 * active WebView's WebViewClient and WebChromeClient callbacks directly, as the engine would. The
 * helpers look up that WebView in TabWebViewManager by the view model's active tab id, so they
 * follow tab switches and recreation.
 */
package com.example

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.data.BrowserRepository
import com.example.ui.TabWebViewManager
import com.example.viewmodel.BrowserViewModel
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test here runs on a 400 by 900 dp screen configuration.
 */
@Config(qualifiers = "w400dp-h900dp")
class BrowserTest : AppTest() {
    /**
     * A getter, not a stored value, so after recreate it resolves through the current activity.
     */
    private val vm get() = ViewModelProvider(compose.activity)[BrowserViewModel::class.java]
    /**
     * getValue throws if the active tab has no WebView, which fails the test at once.
     */
    private fun web() = TabWebViewManager.webViews.getValue(vm.activeTabId.value)
    private fun client() = shadowOf(web()).webViewClient
    private fun chrome() = shadowOf(web()).webChromeClient
    /** A page load as the engine reports it: recorded in the WebView's history, then onPageFinished. */
    private fun finish(url: String) { shadowOf(web()).pushEntryToHistory(url); client().onPageFinished(web(), url); idle() }
    private fun loaded() = shadowOf(web()).lastLoadedUrl
    private fun coins() = vm.coinBalance.value
    private fun idle() = compose.waitForIdle()
    /**
     * Advances the main looper by s seconds, running every task that falls due, then waits for
     * Compose to settle.
     */
    private fun clock(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)).also { idle() }
    private fun tap(desc: String) = compose.onNodeWithContentDescription(desc).performClick().also { idle() }
    private fun menu(item: String) { tap("Menu"); compose.onNodeWithText(item).performClick(); idle() }
    private fun gone(text: String) = compose.waitUntil(5_000) { !shows(text) }
    /**
     * Clears the address bar, types text and sends the IME action, as a user submitting an
     * address.
     */
    private fun go(text: String) = compose.onNodeWithTag("address_bar").run { performTextClearance(); performTextInput(text); performImeAction(); idle() }
    /**
     * Registers an activity that resolves the intent, so the app finds an outside handler. The
     * package is "app.social" when the intent names none.
     */
    private fun handler(i: Intent) = shadowOf(compose.activity.packageManager).addResolveInfoForIntent(i,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = i.`package` ?: "app.social"; name = "Main" } })
    /**
     * Data string of the next activity the app started, or null if it started none.
     */
    private fun nextStarted() = shadowOf(compose.activity.application).nextStartedActivity?.dataString
    /**
     * A main-frame GET request with a user gesture for u, passed straight to the client callbacks.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The browser, once the persisted tabs (a fresh pr.social tab) are loaded. */
    private fun start() {
        signUpWithTrial()
        // Waits until the first tab holds the default home URL and the active tab already has a
        // WebView.
        compose.waitUntil(5_000) { vm.tabs.value[0].url == BrowserRepository.DEFAULT_HOME_URL && vm.activeTabId.value in TabWebViewManager.webViews }
    }

    @Test
    fun addressBarLoadsUrlOrSearchAndNavigates() {
        start()
        go("example.com")
        assertEquals("https://example.com", loaded())
        finish("https://example.com")
        go("cats and dogs")
        val search = "https://www.google.com/search?q=cats+and+dogs"
        assertEquals(search, loaded())
        chrome().onProgressChanged(web(), 50); idle()
        // Progress 50 from the engine must show as a progress bar at 0.5 of the 0 to 1 range.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.5f, 0f..1f))).assertExists()
        finish(search)
        // Back and Forward move through the history entries that finish pushed.
        tap("Back")
        assertEquals("https://example.com", web().url)
        tap("Forward")
        assertEquals(search, web().url)
        tap("Reload")
        assertEquals(1, shadowOf(web()).reloadInvocations)
        // The system back press also steps the WebView back.
        compose.activity.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals("https://example.com", web().url)
    }

    @Test
    fun tabsNewIncognitoSwitchCloseAndNewWindow() {
        start()
        val first = vm.activeTabId.value
        tap("Tabs"); node("New Tab").performClick(); idle()
        tap("Tabs"); node("New Incognito Tab").performClick(); idle()
        compose.onNodeWithContentDescription("Incognito").assertExists()
        compose.activityRule.scenario.recreate()
        // After recreation the tab switcher still counts three tabs.
        tap("Tabs"); waitFor("Tabs (3)")
        // Clicking the row that shows the home URL selects the first tab again.
        node(BrowserRepository.DEFAULT_HOME_URL).performClick(); idle()
        assertEquals(first, vm.activeTabId.value)
        val second = vm.tabs.value[1].id
        // Closing the first row's tab makes the second tab active.
        tap("Tabs"); compose.onAllNodesWithContentDescription("Close tab")[0].performClick(); waitFor("Tabs (2)")
        assertEquals(second, vm.activeTabId.value)
        node("Close All").performClick(); waitFor("Tabs (1)")
        tap("Back")
        // Simulates a page opening a new window with a user gesture. The app must accept it, add a
        // tab and pass that tab's WebView back through the transport, which is then the active
        // WebView.
        val transport = web().WebViewTransport()
        assertTrue(chrome().onCreateWindow(web(), false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        idle()
        assertEquals(2, vm.tabs.value.size)
        assertSame(web(), transport.webView)
    }

    @Test
    fun desktopSiteTogglesUserAgentPerTab() {
        start()
        menu("Desktop Site")
        assertEquals(TabWebViewManager.DESKTOP_UA, web().settings.userAgentString)
        // Switching to the desktop user agent reloads the page once, and the agent is still set
        // after recreation.
        assertEquals(1, shadowOf(web()).reloadInvocations)
        compose.activityRule.scenario.recreate(); idle()
        assertEquals(TabWebViewManager.DESKTOP_UA, web().settings.userAgentString)
        menu("Desktop Site")
        assertNotEquals(TabWebViewManager.DESKTOP_UA, web().settings.userAgentString)
    }

    @Test
    fun bookmarksSeededAddedRemovedAndOpened() {
        start()
        go("example.com")
        menu("Add Bookmark")
        menu("Bookmarks & History")
        waitFor("https://example.com")
        // The remove button is chosen by its parent row's title, which is one of the seeded
        // bookmarks.
        compose.onNode(hasContentDescription("Remove bookmark") and hasParent(hasText("Wikipedia"))).performClick()
        gone("Wikipedia")
        // Another seeded bookmark opens its URL in the active tab.
        node("GitHub").performClick(); idle()
        assertEquals("https://github.com", loaded())
    }

    @Test
    fun historyListsFinishedPagesOpensAndClears() {
        start()
        go("example.org/a")
        // finish marks the page as loaded, and the test then expects it in history.
        finish("https://example.org/a")
        go("b.example")
        menu("Bookmarks & History"); node("History").performClick()
        waitFor("https://example.org/a")
        node("https://example.org/a").performClick(); idle()
        assertEquals("https://example.org/a", loaded())
        menu("Bookmarks & History"); node("History").performClick()
        node("Clear History").performClick()
        waitFor("No history")
    }

    @Test
    fun downloadsRecordedListedAndCleared() {
        start()
        // The download listener is called as the engine would call it. The app must enqueue
        // exactly one DownloadManager request and list the file under the name from the
        // Content-Disposition header.
        shadowOf(web()).downloadListener.onDownloadStart("https://example.com/files/report.pdf", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val dm = compose.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(dm).requestCount)
        menu("Bookmarks & History"); node("Downloads").performClick()
        waitFor("report.pdf")
        node("Clear Downloads").performClick()
        waitFor("No downloads")
    }

    @Test
    fun adBlockerDataSaverAndSearchEngine() {
        start()
        val ad = req("https://pagead2.googlesyndication.com/x.js")
        // With default settings the ad request is intercepted (a non-null response) and images are
        // not loaded automatically.
        assertNotNull(client().shouldInterceptRequest(web(), ad))
        assertFalse(web().settings.loadsImagesAutomatically)
        menu("Settings")
        compose.onNodeWithTag("ad_blocker_switch").performClick()
        compose.onNodeWithTag("data_saver_switch").performClick()
        node("Bing").performClick()
        tap("Back")
        // After both switches are toggled, ad requests pass through and images load again. The
        // chosen engine then forms the search URL.
        assertNull(client().shouldInterceptRequest(web(), ad))
        assertTrue(web().settings.loadsImagesAutomatically)
        go("cats")
        assertEquals("https://www.bing.com/search?q=cats", loaded())
    }

    @Test
    fun socialAndIntentLinksOpenOutside() {
        start()
        val insta = "https://www.instagram.com/someone"
        // With no app to handle the link, the override returns false and the WebView loads it.
        // Once a handler is registered, the override returns true and starts that app with the
        // URL.
        assertFalse(client().shouldOverrideUrlLoading(web(), req(insta)))
        handler(Intent(Intent.ACTION_VIEW, Uri.parse(insta)))
        assertTrue(client().shouldOverrideUrlLoading(web(), req(insta)))
        assertEquals(insta, nextStarted())
        val link = "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"
        handler(Intent.parseUri(link, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE))
        // An intent: URI is parsed with URI_INTENT_SCHEME, and the started activity receives data
        // in the scheme named inside it.
        assertTrue(client().shouldOverrideUrlLoading(web(), req(link)))
        assertEquals("zxing://scan/", nextStarted())
    }

    @Test
    fun screenshotFullScreenPrSocialScriptAndStateKept() {
        start()
        var picked: Array<Uri>? = null
        // The chooser starts an activity for result, so picked stays null until that result
        // arrives and then holds exactly the returned URI.
        chrome().onShowFileChooser(web(), ValueCallback { picked = it }, null)
        assertNull(picked)
        val activity = shadowOf(compose.activity)
        val photo = Uri.parse("content://media/external/images/media/7")
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(photo, picked?.single())
        var hidden = false
        // A custom view hides the address bar. Hiding it brings the bar back and calls the view's
        // callback.
        chrome().onShowCustomView(View(compose.activity), WebChromeClient.CustomViewCallback { hidden = true }); idle()
        compose.onNodeWithTag("address_bar").assertDoesNotExist()
        chrome().onHideCustomView(); idle()
        compose.onNodeWithTag("address_bar").assertExists()
        assertTrue(hidden)
        finish("https://example.com/")
        // An ordinary page gets no injected script.
        assertNull(shadowOf(web()).lastEvaluatedJavascript)
        // With one setting turned off in shared preferences, the script for the tasks page must
        // carry that flag as false and another, left at its default, as true.
        compose.activity.getSharedPreferences(BrowserRepository.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(BrowserRepository.KEY_AUTO_TIKTOK_LIKE, false).commit()
        finish("https://pr.social/tasks")
        val js = shadowOf(web()).lastEvaluatedJavascript
        assertTrue(js, js.contains("tiktokLike:false") && js.contains("youtubeSubscribe:true"))
        // Leaving RESUMED must store the active tab's state in TabWebViewManager.states.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertNotNull(TabWebViewManager.states[vm.activeTabId.value])
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.activityRule.scenario.recreate(); idle()
        // After recreation the WebView keeps both its back history and its URL.
        assertTrue(web().canGoBack())
        assertEquals("https://pr.social/tasks", web().url)
    }

    @Test
    fun coinsForBrowsingCheckInAndThreeTabs() {
        start()
        // Steps one second at a time until the count sits one past a multiple of 30, for example
        // 31. With rewards expected every 30 browsing seconds, clock(30) below then crosses
        // exactly one, from 31 to 61.
        while (vm.browsingSeconds.value % 30 != 1) clock(1)
        val c = coins()
        repeat(3) { menu("New Tab") }
        // Three new tabs are expected to add 40 together. The check-in then makes it c+90, and 30
        // more seconds of browsing make it c+95.
        assertEquals(c + 40, coins())
        menu("Earn Rewards")
        node("Daily Check-in (+50)").performClick()
        waitFor("Checked in today")
        assertTrue(shows("Coins: ${c + 90}"))
        clock(30)
        assertTrue(shows("Coins: ${c + 95}"))
    }

    @Test
    fun settingsHasNoAdminLinkForUserAndSignsOut() {
        start()
        menu("Settings")
        // A regular user's settings show no admin entry.
        assertFalse(shows("Admin Dashboard"))
        node("Sign Out").performClick()
        waitFor("Create an account")
    }
}
