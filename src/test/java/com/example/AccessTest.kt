/*
 * UI tests of account access: staying signed in across activity recreation, signing out and back
 * in, a session taken over by another device, IP and account blocks, and the update dialog. Each
 * test drives screens through the AppTest helpers and changes backend state through api. It then
 * calls nextPoll so the app's periodic checks see the change.
 */
package com.example

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import com.example.model.AppUpdateConfig
import com.example.model.BlockedIp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessTest : AppTest() {
    @Test
    fun signUpStaysSignedInAcrossRestartAndSignsOut() {
        signUp()
        compose.activityRule.scenario.recreate()
        waitFor("Choose Your Plan")
        compose.onNodeWithContentDescription("Sign Out").performClick()
        waitFor("Create an account")
        field("Email").performTextInput("user@mail.example")
        field("Password").performTextInput("wrong-password")
        node("Sign In").performClick()
        waitFor("Incorrect email or password")
        field("Password").performTextReplacement("secret1")
        node("Sign In").performClick()
        waitFor("Choose Your Plan")
    }

    @Test
    fun loginOnAnotherDeviceShowsLoginLimitAndSignsOut() {
        signUp()
        // Rewriting the session's device fields makes this device lose the session at the next
        // poll, and the limit screen names the other device's model.
        runBlocking { api.updateSession(currentUid(), mapOf("deviceId" to "other-phone", "deviceModel" to "Pixel 9", "ipAddress" to "")) }
        nextPoll()
        waitFor("Login Limit Reached")
        assertTrue(shows("Pixel 9"))
        node("সাইন-আউট (Sign Out)").performClick()
        waitFor("Create an account")
    }

    @Test
    fun blockedIpLocksOutUsersButNotTheAdmin() {
        // Blocks the loopback address the tests reach the backend from, so the next sign-up lands
        // on the block screen.
        runBlocking { api.addBlockedIp(BlockedIp("127.0.0.1", "abuse")) }
        signUp(landsOn = "IP Blocked")
        node("Sign Out").performClick()
        // The admin account signs up from the same blocked address, yet it is not shown the block
        // screen.
        signUp("admin@mail.example")
        assertFalse(shows("IP Blocked"))
    }

    @Test
    fun suspendedAccountShowsItsReason() {
        signUp()
        runBlocking { api.setUserBlocked(currentUid(), mapOf("blocked" to true, "reason" to "Fake clicks")) }
        nextPoll()
        waitFor("Account Suspended")
        assertTrue(shows("Reason: Fake clicks"))
    }

    @Test
    fun newerVersionCodeShowsUpdateDialog() {
        // Version code 7 must not raise the dialog, while code 8 does after the next poll and
        // shows its release notes.
        runBlocking { api.setUpdateConfig(AppUpdateConfig(7, "7.0")) }
        signUp()
        assertFalse(shows("Update Available"))
        runBlocking { api.setUpdateConfig(AppUpdateConfig(8, "8.0", releaseNotes = "Faster tabs")) }
        nextPoll()
        waitFor("Update Available")
        assertTrue(shows("Faster tabs"))
    }
}
