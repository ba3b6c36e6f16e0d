/*
 * Checks OcrPaymentVerifier.matchRecognizedText against one receipt text: approval needs both the
 * receiving number and the transaction ID, and each missing one gives its own failure reason.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Test

class OcrPaymentVerifierTest {
    /**
     * The number carries a prefix, space and dash, and the ID is lower case, so the approved case
     * shows matching ignores these differences.
     */
    private val receipt = "Send Money\nTo: +88 01711-000000\nAmount Tk 150.00\nTrxID 9j29dk10\nFee 0.00"

    @Test
    fun approvesOnlyWhenTheReceivingNumberAndTrxIdAreRecognised() {
        assertEquals(true, OcrPaymentVerifier.matchRecognizedText(receipt, "01711000000", "9J29DK10").isAutoApproved)
        assertEquals("Receiving number not found in screenshot", OcrPaymentVerifier.matchRecognizedText(receipt, "01811000000", "9J29DK10").failureReason)
        assertEquals("Transaction ID not found in screenshot", OcrPaymentVerifier.matchRecognizedText(receipt, "01711000000", "8K11").failureReason)
        // A blank transaction ID must not count as found.
        assertEquals(false, OcrPaymentVerifier.matchRecognizedText(receipt, "01711000000", " ").isAutoApproved)
    }
}
