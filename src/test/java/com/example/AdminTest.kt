/*
 * UI tests of the admin dashboard: approving and rejecting orders, blocking users and IP
 * addresses, and saving the update config. Each test creates its data through the API, signs in as
 * the admin account, enters the admin password and opens one dashboard section. It then checks the
 * outcome both on screen and in what the backend returns.
 */
package com.example

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    private fun openDashboard(section: String) {
        signUp("admin@mail.example")
        enterAdminPassword("secret1")
        waitFor("Admin Dashboard")
        press(section)
    }

    /**
     * Reads the stored profile straight from the backend. The !! operators make a missing body or
     * data fail the test.
     */
    private fun profile(uid: String) = runBlocking { api.getUserProfile(uid).body()!!.data!! }

    /**
     * Creates an account through the API and submits an order for plan with transaction ID "TX"
     * plus the plan id, then returns the account's uid.
     */
    private fun order(email: String, plan: String) = accountViaApi(email).also {
        runBlocking { api.submitOrder(mapOf("uid" to it, "email" to email, "planId" to plan, "transactionId" to "TX$plan")) }
    }

    @Test
    fun approvedOrderExtendsTheSubscriptionAndRejectedOneDoesNot() {
        val rejected = order("late@mail.example", "p15")
        val approved = order("paid@mail.example", "p30")
        openDashboard("Orders")
        waitFor("paid@mail.example • 30 Days Plan")
        // The test expects the first Approve button to belong to the 30-day order. The wait below
        // ends once only one Approve remains.
        compose.onAllNodes(hasText("Approve") and hasClickAction()).onFirst().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Approve")).fetchSemanticsNodes().size == 1 }
        node("Reject").performClick()
        compose.waitUntil(15_000) { !shows("Reject") }
        // 29 × 86,400,000 ms is 29 days. That lower bound leaves a day of slack for a 30-day
        // extension.
        assertTrue(profile(approved).subscriptionExpiry > System.currentTimeMillis() + 29L * 86_400_000)
        assertEquals("30 Days Plan", profile(approved).planName)
        assertFalse(profile(rejected).isSubscriptionValid())
    }

    @Test
    fun blocksAndUnblocksUserWithReason() {
        val uid = accountViaApi("spammer@mail.example")
        openDashboard("Users")
        waitFor("spammer@mail.example")
        // Several rows carry a Block button, so the one with a sibling showing this account's
        // email is chosen.
        compose.onNode(hasText("Block") and hasAnySibling(hasText("spammer@mail.example"))).performClick()
        field("Block Reason").performTextInput("Fake clicks")
        press("Confirm Block")
        waitFor("Blocked: Fake clicks")
        assertEquals(true to "Fake clicks", profile(uid).let { it.isBlocked to it.blockReason })
        node("Unblock").performClick()
        compose.waitUntil(15_000) { !shows("Blocked: Fake clicks") }
        assertFalse(profile(uid).isBlocked)
    }

    @Test
    fun blocksAndUnblocksIpAddress() {
        openDashboard("Blocked IPs")
        // The padding spaces check that the address is stored trimmed, as the assertion on the
        // returned list expects.
        field("IP Address").performTextInput(" 203.0.113.7 ")
        field("Reason").performTextInput("abuse")
        node("Block IP").performClick()
        waitFor("203.0.113.7 • abuse")
        assertEquals(listOf("203.0.113.7"), runBlocking { api.getBlockedIps().body()!!.data!!.map { it.ipAddress } })
        node("Unblock").performClick()
        compose.waitUntil(15_000) { !shows("203.0.113.7 • abuse") }
    }

    @Test
    fun savedUpdateConfigShowsTheUpdateDialog() {
        openDashboard("Update")
        waitFor("Version Code")
        field("Version Code").performTextReplacement("8")
        field("Version Name").performTextInput("8.0")
        node("Save Update Config").performScrollTo().performClick()
        // Waits until the backend reports version code 8, so the save has landed before the test
        // returns to the browser and polls.
        compose.waitUntil(15_000) { runBlocking { api.getUpdateConfig().body()!!.data!!.latestVersionCode } == 8 }
        compose.onNodeWithContentDescription("Back to Browser").performClick()
        nextPoll()
        waitFor("Update Available")
    }
}
