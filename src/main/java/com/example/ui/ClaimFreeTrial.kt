/*
 * Claims a 24-hour free trial for the current user and device through the subscription repository,
 * passing the IP address read from shared Compose state at call time. It then clears the
 * activating flag and reports the outcome by toast: on success it calls onPlanActivated, and on
 * failure it marks the device trial as claimed.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.SubscriptionRepository
import com.example.model.UserProfile

class ClaimFreeTrial(
    private val subscriptionRepository: SubscriptionRepository,
    private val currentUser: UserProfile,
    private val deviceId: String,
    private val deviceModel: String,
    private val context: Context,
    private val onPlanActivated: () -> Unit,
    private val ipAddressState: MutableState<String>,
    private val isActivatingState: MutableState<Boolean>,
    private val isDeviceTrialClaimedState: MutableState<Boolean>
) {
    private fun getIpAddress() = ipAddressState.value

    suspend operator fun invoke() {
        val result = subscriptionRepository.claim24HourFreeTrial(
            uid = currentUser.uid,
            email = currentUser.email ?: "",
            deviceId = deviceId,
            deviceModel = deviceModel,
            ipAddress = getIpAddress()
        )
        // The activating flag is cleared before either branch runs, so it resets whether the claim
        // succeeded or failed.
        isActivatingState.value = false
        result.onSuccess {
            Toast.makeText(context, "Free 24 Hours Trial Activated Successfully!", Toast.LENGTH_LONG).show()
            onPlanActivated()
        }.onFailure {
            val msg = it.message ?: "Failed to claim free trial"
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            isDeviceTrialClaimedState.value = true
        }
    }
}
