/*
 * Runs on-device ML Kit text recognition on a payment screenshot and approves it only when the
 * recognized text contains both the receiving number and the transaction ID.
 * verifyPaymentScreenshot suspends until recognition ends, then passes the text to
 * matchRecognizedText, which can also be called on its own with any text.
 */
package com.example.util

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Reads a payment screenshot on the device and approves it when it shows the receiving number and the TrxID. */
object OcrPaymentVerifier {
    data class VerificationResult(val isAutoApproved: Boolean, val failureReason: String? = null)

    suspend fun verifyPaymentScreenshot(bitmap: Bitmap, targetNumber: String, trxId: String): VerificationResult {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        /**
         * A recognition failure resumes the coroutine with its exception, so the error is thrown
         * from this suspend call rather than returned as a failed result.
         */
        val text = suspendCancellableCoroutine { cont ->
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { cont.resume(it.text) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
        return matchRecognizedText(text, targetNumber, trxId)
    }

    fun matchRecognizedText(text: String, targetNumber: String, trxId: String): VerificationResult {
        // Both sides are reduced the same way before matching. For example, TrxID "ab-12" becomes
        // "AB12" and matches text "Trx: ab 12".
        val number = targetNumber.filter { it.isDigit() }
        val trx = trxId.uppercase().filter { it.isLetterOrDigit() }
        return when {
            // An empty value fails here on purpose, because contains("") is true for any text and
            // would otherwise approve anything.
            number.isEmpty() || !text.filter { it.isDigit() }.contains(number) ->
                VerificationResult(false, "Receiving number not found in screenshot")
            trx.isEmpty() || !text.uppercase().filter { it.isLetterOrDigit() }.contains(trx) ->
                VerificationResult(false, "Transaction ID not found in screenshot")
            else -> VerificationResult(true)
        }
    }
}
