/*
 * Submits a paid plan order using the screenshot, transaction ID and sender number held in shared
 * Compose state. A readable screenshot may first be checked with OCR against the receiver number
 * and transaction ID, and that check only decides whether the order goes out as "manual" or
 * "auto". The order returned by the repository decides whether the plan counts as activated.
 * Afterwards the activating and payment-dialog flags are cleared, and a toast reports approval,
 * pending review or failure.
 */
package com.example.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.SubscriptionRepository
import com.example.model.PaymentMethodConfig
import com.example.model.PlanPackage
import com.example.model.UserProfile
import com.example.util.ImageUtils
import com.example.util.OcrPaymentVerifier

class SubmitPaidPlanOrder(
    private val currentMethod: PaymentMethodConfig?,
    private val subscriptionRepository: SubscriptionRepository,
    private val currentUser: UserProfile,
    private val plan: PlanPackage,
    private val context: Context,
    private val onPlanActivated: () -> Unit,
    private val screenshotBase64State: MutableState<String>,
    private val transactionIdState: MutableState<String>,
    private val senderNumberState: MutableState<String>,
    private val isActivatingState: MutableState<Boolean>,
    private val showPaymentDialogState: MutableState<Boolean>
) {
    private fun getScreenshotBase64() = screenshotBase64State.value

    private fun getTransactionId() = transactionIdState.value

    private fun getSenderNumber() = senderNumberState.value

    suspend operator fun invoke() {
        // Without a configured method, the order is labelled "Payment" and the receiver number is
        // empty, and that empty number is also what OCR receives.
        val methodName = currentMethod?.name ?: "Payment"
        val methodNum = currentMethod?.number ?: ""
        // Stays "manual" unless a non-blank screenshot decodes to a bitmap and OCR reports
        // auto-approval.
        var paymentType = "manual"
        // A screenshot that passes the OCR check promotes the order to automatic approval
        if (getScreenshotBase64().isNotBlank()) {
            try {
                val bitmap = ImageUtils.base64ToBitmap(getScreenshotBase64())
                // A screenshot that fails to decode yields null and is skipped without logging, so
                // the type stays manual.
                if (bitmap != null) {
                    val trx = getTransactionId().trim()
                    val ocrResult = OcrPaymentVerifier.verifyPaymentScreenshot(bitmap, methodNum, trx)
                    if (ocrResult.isAutoApproved) {
                        paymentType = "auto"
                        Log.d("PlanPurchaseScreen", "OCR Verification Succeeded: Promoted to auto approved")
                    } else {
                        Log.d("PlanPurchaseScreen", "OCR Verification Failed: ${ocrResult.failureReason}")
                    }
                }
            } catch (e: Exception) {
                // Any exception from decoding or OCR is logged and swallowed, so the order is
                // still submitted, as manual.
                Log.w("PlanPurchaseScreen", "OCR verification error: ${e.message}")
            }
        }
        // The transaction ID is trimmed both here and for OCR, so both see the same value, while
        // the raw screenshot string is sent even if decoding failed.
        val result = subscriptionRepository.submitPaidPlanOrder(
            uid = currentUser.uid,
            email = currentUser.email ?: "",
            name = currentUser.displayName ?: "",
            plan = plan,
            paymentMethod = methodName,
            senderNumber = getSenderNumber(),
            transactionId = getTransactionId().trim(),
            screenshotBase64 = getScreenshotBase64(),
            paymentType = paymentType,
            receiverNumber = methodNum
        )
        // Both flags are cleared before the result is examined, so the dialog closes on success
        // and on failure alike.
        isActivatingState.value = false
        showPaymentDialogState.value = false
        result.onSuccess { order ->
            val isAutoApproved = order?.isApproved == true
            // Approval comes from the returned order, not from paymentType, and a null order
            // counts as not approved, so onPlanActivated runs only when isApproved is true.
            if (isAutoApproved) {
                Toast.makeText(
                    context,
                    "\ud83c\udf89 \u0985\u09ad\u09bf\u09a8\u09a8\u09cd\u09a6\u09a8! \u0986\u09aa\u09a8\u09be\u09b0 ${plan.name} \u09b8\u09be\u09ac\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u09b8\u0995\u09cd\u09b0\u09bf\u09df \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u09b8\u09cd\u09ac\u09be\u0997\u09a4\u09ae!",
                    Toast.LENGTH_LONG
                ).show()
                onPlanActivated()
            } else {
                Toast.makeText(
                    context,
                    "\u2705 \u0986\u09aa\u09a8\u09be\u09b0 \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f \u09b0\u09bf\u0995\u09cb\u09df\u09c7\u09b8\u09cd\u099f\u099f\u09bf \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u0997\u09c3\u09b9\u09c0\u09a4 \u09b9\u09df\u09c7\u099b\u09c7! \u09a4\u09a5\u09cd\u09af \u09aa\u09b0\u09cd\u09af\u09be\u09b2\u09cb\u099a\u09a8\u09be \u0995\u09b0\u09c7 \u0985\u09a4\u09bf \u09a6\u09cd\u09b0\u09c1\u09a4 \u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8 \u09a6\u09c7\u0993\u09df\u09be \u09b9\u09ac\u09c7\u0964",
                    Toast.LENGTH_LONG
                ).show()
            }
        }.onFailure {
            Toast.makeText(
                context,
                "\u09b8\u09be\u09ac\u09ae\u09bf\u099f \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7: ${it.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
