/*
 * UI tests of the plan screen: package prices, the free trial and its once-per-device rule, manual
 * payment with a screenshot, order approval, admin price editing with the admin password, and the
 * profile. Tests sign up through the AppTest helpers, drive the screens and check orders through
 * the API. attachScreenshot answers the image picker with a small PNG written to the cache
 * directory.
 */
package com.example

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlanTest : AppTest() {
    private fun attachScreenshot() {
        press("পেমেন্ট স্ক্রিনশট আপলোড করুন *")
        val png = File(compose.activity.cacheDir, "receipt.png")
        // An 8×8 bitmap saved as PNG gives the picker a real image file to decode.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = shadowOf(compose.activity)
        // Answers the picker's pending activity-for-result with the file's URI, as if the user had
        // chosen it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("Screenshot attached")
    }

    @Test
    fun packagesShowWithTheirPrices() {
        signUp()
        waitFor("15 Days Plan")
        // Each scroll fails the test if no row carries that price text.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("30 days • ৳250 BDT"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("90 days • ৳600 BDT"))
    }

    @Test
    fun freeTrialOpensTheBrowserOnceAndIsRefusedOnTheSameDevice() {
        signUpWithTrial()
        compose.onNodeWithTag("address_bar").assertExists()
        compose.onNodeWithContentDescription("Menu").performClick()
        press("Profile")
        node("Sign Out").performClick()
        signUp("second@mail.example")
        // A second account on the same device is refused the trial, and the refusal shows only as
        // a toast.
        node("Claim Free Trial").performClick()
        compose.waitUntil(15_000) { !shows("Claim Free Trial") }
        assertEquals("Free trial already used on this device", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun paidOrderWithScreenshotWaitsForApproval() {
        signUp()
        waitFor("15 Days Plan")
        // Buys the first listed plan, which the submitted order later shows as p15.
        compose.onAllNodes(hasText("Buy Plan")).onFirst().performClick()
        waitFor("01711000000")
        // The copy button must put the receiving number shown on screen onto the clipboard.
        press("কপি")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("01711000000", clipboard.primaryClip!!.getItemAt(0).text)
        field("যে নম্বর থেকে টাকা পাঠিয়েছেন").performTextInput("01999000000")
        field("Transaction ID (TrxID) *").performTextInput("9J29DK10")
        attachScreenshot()
        // Removing the screenshot brings back the upload button, and attaching again checks that a
        // second pick works.
        compose.onNodeWithContentDescription("Remove").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("পেমেন্ট স্ক্রিনশট আপলোড করুন *")
        attachScreenshot()
        press("Submit Payment")
        waitFor("Pending")
        // The user's single order must carry the typed sender number and TrxID, the shown
        // receiving number, a manual payment type and a pending status.
        val order = runBlocking { api.getUserOrders(currentUid()).body()!!.data!!.single() }
        assertEquals(listOf("p15", "01999000000", "9J29DK10", "01711000000", "manual", "pending"),
            listOf(order.planId, order.senderNumber, order.transactionId, order.receiverNumber, order.paymentType, order.status))
    }

    @Test
    fun ownOrderIsPendingUntilApproved() {
        signUp()
        val order = runBlocking {
            // Submitted through the API, so the screen learns of the order only at the next poll.
            api.submitOrder(mapOf("uid" to currentUid(), "planId" to "p30", "transactionId" to "TX30")).body()!!.data!!
        }
        nextPoll()
        waitFor("Pending")
        // Approving through the backend opens the browser once a poll brings the extended profile.
        runBlocking { api.decideOrder(order.id, "approve") }
        waitForBrowser()
        compose.onNodeWithContentDescription("Menu").performClick()
        press("Profile")
        waitFor("approved")
        assertFalse(shows("Pending"))
        assertTrue(shows("Plan: 30 Days Plan"))
    }

    @Test
    fun adminEditsPricesAndEntersControlPanelWithOwnPassword() {
        signUp("admin@mail.example")
        waitFor("15 Days Plan")
        press("Admin Panel")
        // The new price appears in the package row after saving.
        field("15 Days Plan Price (BDT)").performTextReplacement("175")
        press("Save All Prices")
        waitFor("15 days • ৳175 BDT")
        // A password other than the account's own is refused. The same field is then reused with
        // the right one.
        enterAdminPassword("not-mine")
        compose.waitForIdle()
        assertFalse(shows("Admin Dashboard"))
        field("Password").performTextReplacement("secret1")
        press("প্রবেশ করুন")
        waitFor("Admin Dashboard")
    }

    @Test
    fun profileShowsAccountTrialCoinsAndSignsOut() {
        signUpWithTrial()
        compose.onNodeWithContentDescription("Menu").performClick()
        press("Profile")
        waitFor("Plan: Free Trial (24 Hours)")
        // The trial profile shows the account's email, 200 coins and a real expiry date instead of
        // "-".
        assertTrue(shows("user@mail.example") && shows("Coins: 200") && !shows("Expires: -"))
        assertFalse(shows("Admin Dashboard"))
        // View Plans leads back to the plan screen, and Back to Browser returns from it.
        node("View Plans").performClick()
        waitFor("Choose Your Plan")
        compose.onNodeWithContentDescription("Back to Browser").performClick()
        compose.onNodeWithContentDescription("Menu").performClick()
        press("Profile")
        node("Sign Out").performClick()
        waitFor("Create an account")
    }
}
