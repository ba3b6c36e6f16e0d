package com.example

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.auth.AuthManager
import com.example.data.BackendApi
import com.example.data.local.BrowserDatabase
import com.example.model.UserProfile
import com.example.ui.TabWebViewManager
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/** Starts a fresh backend stand-in (stubs/server.py) on a free port for each test. */
class StubBackend : ExternalResource() {
    private var process: Process? = null
    var url = ""

    override fun before() {
        val port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder("python3", "stubs/server.py", "--port", "$port").redirectErrorStream(true).start()
        process!!.inputStream.bufferedReader().readLine()
        url = "http://127.0.0.1:$port/"
        System.setProperty("backend.url", url)
        BrowserDatabase::class.java.getDeclaredField("instance").run { isAccessible = true; (get(null) as BrowserDatabase?)?.close(); set(null, null) }
        TabWebViewManager.webViews.clear()
        TabWebViewManager.states.clear()
        // The view model factory keeps the first test's Application, and with it that test's files
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }

    override fun after() {
        process?.destroy()
        process?.waitFor()
    }
}

/** MainActivity against the stand-in, with the steps that every job starts with. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val backend = StubBackend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val api by lazy { BackendApi.create() }

    fun currentUid() = AuthManager(compose.activity).getCurrentUser()!!.uid

    /** An account made straight through the sign-in service, as another device would. */
    fun accountViaApi(email: String): String = runBlocking {
        api.signUp(mapOf("email" to email, "password" to "secret1", "displayName" to "Other")).body()!!.data!!.uid
            .also { api.registerUser(UserProfile(uid = it, email = email)) }
    }

    fun node(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    /** Clicks through the node's action: a touch may land on a dialog window that is opening or closing. */
    fun press(text: String) = node(text).performSemanticsAction(SemanticsActions.OnClick)

    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and hasSetTextAction())

    /** Network answers resume on OkHttp threads under the test rule, so their state writes are applied first. */
    fun shows(text: String): Boolean {
        Snapshot.sendApplyNotifications()
        return compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    /** From the settings screen: opens the admin panel's password prompt and enters [password]. */
    fun enterAdminPassword(password: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Admin Control Panel (Password Protected)"))
        press("Admin Control Panel (Password Protected)")
        waitFor("Admin Password")
        field("Password").performTextInput(password)
        press("প্রবেশ করুন")
    }

    /** Moves Robolectric's clock past the 10 s backend polls. */
    fun nextPoll() {
        compose.mainClock.advanceTimeBy(11_000)
        compose.waitForIdle()
    }

    fun signUp(email: String = "user@mail.example", password: String = "secret1", landsOn: String = "Choose Your Plan") {
        node("Create an account").performClick()
        field("Name").performTextInput("Test User")
        field("Email").performTextInput(email)
        field("Password").performTextInput(password)
        node("Sign Up").performClick()
        waitFor(landsOn)
    }

    /** Signs up and claims the free trial, which opens the browser once the profile is polled again. */
    fun signUpWithTrial(email: String = "user@mail.example") {
        signUp(email)
        waitFor("Claim Free Trial")
        node("Claim Free Trial").performClick()
        waitForBrowser()
    }

    /** The browser opens once a poll brings a profile with a valid subscription. */
    fun waitForBrowser() = compose.waitUntil(15_000) { nextPoll(); !shows("Choose Your Plan") }
}
