/*
 * Gson-mapped data types exchanged with the backend. Every property has a default, so Gson can
 * build an instance when fields are missing from the JSON. Missing fields come out as empty
 * strings, zeros or false, except for the properties declared nullable.
 */
package com.example.model

/** The backend's answer to every call: {"success":..,"data":..,"message":..}. */
data class ApiResponse<T>(
    val success: Boolean = false,
    val data: T? = null,
    val message: String? = null
)

/** The signed-in user and the backend's profile of that user. */
data class UserProfile(
    val uid: String = "",
    val email: String? = null,
    val displayName: String? = null,
    val activeDeviceId: String = "",
    val deviceModel: String = "",
    val ipAddress: String = "",
    val isBlocked: Boolean = false,
    val blockReason: String = "",
    val planName: String = "",
    val subscriptionExpiry: Long = 0L,
    val trialClaimed: Boolean = false
) {
    /**
     * Compares the expiry, in epoch milliseconds, with the device clock. The default of 0 always
     * gives false.
     */
    fun isSubscriptionValid(): Boolean = subscriptionExpiry > System.currentTimeMillis()

    /** The admin account, the only one with the dashboard and the price editor. */
    val isAdmin: Boolean get() = email.equals("admin@mail.example", ignoreCase = true)
}

data class AppUpdateConfig(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val updateUrl: String = "",
    val releaseNotes: String = ""
)

data class BlockedIp(
    val ipAddress: String = "",
    val reason: String = ""
)

data class PlanPackage(
    val id: String = "",
    val name: String = "",
    val days: Int = 0,
    val price: Double = 0.0
)

data class PaymentMethodConfig(
    val name: String = "",
    val number: String = ""
)

/**
 * A new order defaults to pending; the dashboard shows its approve and reject buttons only for
 * that status.
 */
data class PaymentOrder(
    val id: String = "",
    val uid: String = "",
    val email: String = "",
    val name: String = "",
    val planId: String = "",
    val planName: String = "",
    val days: Int = 0,
    val amount: Double = 0.0,
    val paymentMethod: String = "",
    val senderNumber: String = "",
    val transactionId: String = "",
    val receiverNumber: String = "",
    val paymentType: String = "manual",
    val status: String = "pending",
    val createdAt: Long = 0L
) {
    /**
     * Any other status, including the default pending, gives false.
     */
    val isApproved: Boolean get() = status == "approved"
}
