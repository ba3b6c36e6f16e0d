/*
 * Wraps the backend calls used by the subscription screens and the admin dashboard, turning each
 * Retrofit response into a Result, a list, a default object or a Boolean. Every method goes
 * through call, which succeeds only when the HTTP status is 2xx and the envelope says success.
 * poll repeats a call forever inside a cold flow, for values that screens watch live. No exception
 * escapes these methods: list getters fall back to empty lists, config getters fall back to a
 * default AppUpdateConfig, and mutations report only true or false.
 */
package com.example.data

import android.content.Context
import com.example.model.ApiResponse
import com.example.model.AppUpdateConfig
import com.example.model.BlockedIp
import com.example.model.PaymentMethodConfig
import com.example.model.PaymentOrder
import com.example.model.PlanPackage
import com.example.model.UserProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Response

/** Subscription, profile and admin data kept by the backend. */
class SubscriptionRepository(context: Context) {
    internal val api: BackendApi = BackendApi.create()

    /**
     * Runs the request as an extension on api, so the lambdas can name endpoints directly. On
     * success the Result holds body.data, which may itself be null. For example, a 500 with no
     * body becomes a failure with the message Server error 500, while a 200 with success=false
     * uses the server's message if one was sent.
     */
    private suspend fun <T> call(request: suspend BackendApi.() -> Response<ApiResponse<T>>): Result<T?> = try {
        val response = api.request()
        val body = response.body()
        if (response.isSuccessful && body?.success == true) Result.success(body.data)
        else Result.failure(Exception(body?.message ?: "Server error ${response.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Polls the backend every 10 seconds, emitting the fallback when a request fails
    private fun <T> poll(fallback: T, request: suspend BackendApi.() -> Response<ApiResponse<T>>): Flow<T> = flow {
        // The flow is cold: each collector starts its own loop, and the loop ends only when the
        // collecting coroutine is cancelled at the emit or the delay.
        while (true) {
            // A successful call with null data also emits the fallback, because getOrNull cannot
            // tell it apart from a failure.
            emit(call(request).getOrNull() ?: fallback)
            delay(10000)
        }
    }

    fun observeAppUpdateConfig(): Flow<AppUpdateConfig> = poll(AppUpdateConfig()) { getUpdateConfig() }

    fun observeBlockedIps(): Flow<List<BlockedIp>> = poll(emptyList()) { getBlockedIps() }

    suspend fun registerUserProfile(profile: UserProfile): Result<UserProfile?> = call { registerUser(profile) }

    suspend fun updateActiveSession(uid: String, deviceId: String, deviceModel: String, ipAddress: String): Result<UserProfile?> =
        call { updateSession(uid, mapOf("deviceId" to deviceId, "deviceModel" to deviceModel, "ipAddress" to ipAddress)) }

    suspend fun claim24HourFreeTrial(uid: String, email: String, deviceId: String, deviceModel: String, ipAddress: String): Result<UserProfile?> =
        call { claimTrial(mapOf("uid" to uid, "email" to email, "deviceId" to deviceId, "deviceModel" to deviceModel, "ipAddress" to ipAddress)) }

    /**
     * Inside the lambda, getPackages binds to the BackendApi receiver, which is the innermost
     * implicit receiver, so this is not recursion. The same holds for the other same-named
     * wrappers below.
     */
    suspend fun getPackages(): List<PlanPackage> = call { getPackages() }.getOrNull() ?: emptyList()

    suspend fun getPaymentMethods(): List<PaymentMethodConfig> = call { getPaymentMethods() }.getOrNull() ?: emptyList()

    /**
     * True only means the call succeeded; the updated package the server returns is discarded.
     */
    suspend fun updatePackagePrice(packageId: String, newPrice: Double): Boolean =
        call { updatePackagePrice(packageId, mapOf("price" to newPrice)) }.isSuccess

    suspend fun submitPaidPlanOrder(
        uid: String, email: String, name: String, plan: PlanPackage, paymentMethod: String, senderNumber: String,
        transactionId: String, screenshotBase64: String, paymentType: String, receiverNumber: String
    ): Result<PaymentOrder?> = call {
        // The map mixes String, Int and Double values, which the Any-typed body in BackendApi
        // permits. Days and amount are taken from the chosen plan, not from the caller.
        submitOrder(
            mapOf(
                "uid" to uid, "email" to email, "name" to name, "planId" to plan.id, "planName" to plan.name,
                "days" to plan.days, "amount" to plan.price, "paymentMethod" to paymentMethod, "senderNumber" to senderNumber,
                "transactionId" to transactionId, "screenshotBase64" to screenshotBase64, "paymentType" to paymentType,
                "receiverNumber" to receiverNumber
            )
        )
    }

    // --- Admin dashboard ---
    suspend fun getAllOrders(): List<PaymentOrder> = call { getAllOrders() }.getOrNull() ?: emptyList()

    /**
     * Approve and reject hit the same endpoint and differ only in the path segment.
     */
    suspend fun approveOrder(orderId: String): Boolean = call { decideOrder(orderId, "approve") }.isSuccess

    suspend fun rejectOrder(orderId: String): Boolean = call { decideOrder(orderId, "reject") }.isSuccess

    suspend fun getAllUsers(): List<UserProfile> = call { getAllUsers() }.getOrNull() ?: emptyList()

    suspend fun setUserBlocked(uid: String, blocked: Boolean, reason: String): Boolean =
        call { setUserBlocked(uid, mapOf("blocked" to blocked, "reason" to reason)) }.isSuccess

    suspend fun getBlockedIps(): List<BlockedIp> = call { getBlockedIps() }.getOrNull() ?: emptyList()

    suspend fun blockIp(ipAddress: String, reason: String): Boolean = call { addBlockedIp(BlockedIp(ipAddress, reason)) }.isSuccess

    /**
     * Only the address identifies the entry to remove; the reason is left empty.
     */
    suspend fun unblockIp(ipAddress: String): Boolean = call { removeBlockedIp(BlockedIp(ipAddress)) }.isSuccess

    /**
     * On any failure this returns a default config with version code 0 and empty strings.
     */
    suspend fun getAppUpdateConfig(): AppUpdateConfig = call { getUpdateConfig() }.getOrNull() ?: AppUpdateConfig()

    suspend fun saveAppUpdateConfig(config: AppUpdateConfig): Boolean = call { setUpdateConfig(config) }.isSuccess
}
