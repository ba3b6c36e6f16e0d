/*
 * Declares the backend's HTTP endpoints for Retrofit and builds the client. Each call is a suspend
 * function returning the raw Retrofit Response wrapping an ApiResponse envelope, so callers must
 * check both the HTTP status and the envelope's success flag themselves. Request bodies are mostly
 * plain maps that Gson serializes. create() reads the base URL each time it runs, and AuthManager
 * and SubscriptionRepository each build their own client with it.
 */
package com.example.data

import com.example.model.ApiResponse
import com.example.model.AppUpdateConfig
import com.example.model.BlockedIp
import com.example.model.PaymentMethodConfig
import com.example.model.PaymentOrder
import com.example.model.PlanPackage
import com.example.model.UserProfile
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend, its sign-in service and its public-IP service, all under one base URL. */
interface BackendApi {
    @POST("auth/signup") suspend fun signUp(@Body body: Map<String, String>): Response<ApiResponse<UserProfile>>
    @POST("auth/signin") suspend fun signIn(@Body body: Map<String, String>): Response<ApiResponse<UserProfile>>

    @GET("users") suspend fun getAllUsers(): Response<ApiResponse<List<UserProfile>>>
    @POST("users") suspend fun registerUser(@Body profile: UserProfile): Response<ApiResponse<UserProfile>>
    @GET("users/{uid}") suspend fun getUserProfile(@Path("uid") uid: String): Response<ApiResponse<UserProfile>>
    @POST("users/{uid}/session") suspend fun updateSession(@Path("uid") uid: String, @Body body: Map<String, String>): Response<ApiResponse<UserProfile>>
    @POST("users/{uid}/block") suspend fun setUserBlocked(@Path("uid") uid: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<UserProfile>>
    @GET("users/{uid}/orders") suspend fun getUserOrders(@Path("uid") uid: String): Response<ApiResponse<List<PaymentOrder>>>
    @POST("trial") suspend fun claimTrial(@Body body: Map<String, String>): Response<ApiResponse<UserProfile>>

    @GET("packages") suspend fun getPackages(): Response<ApiResponse<List<PlanPackage>>>
    @POST("packages/{id}/price") suspend fun updatePackagePrice(@Path("id") id: String, @Body body: Map<String, Double>): Response<ApiResponse<PlanPackage>>
    @GET("payment-methods") suspend fun getPaymentMethods(): Response<ApiResponse<List<PaymentMethodConfig>>>

    @GET("orders") suspend fun getAllOrders(): Response<ApiResponse<List<PaymentOrder>>>
    @POST("orders") suspend fun submitOrder(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<PaymentOrder>>
    /**
     * The decision is a path segment; the repository passes either approve or reject.
     */
    @POST("orders/{id}/{decision}") suspend fun decideOrder(@Path("id") id: String, @Path("decision") decision: String): Response<ApiResponse<PaymentOrder>>

    @GET("blocked-ips") suspend fun getBlockedIps(): Response<ApiResponse<List<BlockedIp>>>
    @POST("blocked-ips") suspend fun addBlockedIp(@Body ip: BlockedIp): Response<ApiResponse<List<BlockedIp>>>
    /**
     * Removal is a POST that carries the entry as its body; the repository fills in only the
     * address, so the reason is the empty default.
     */
    @POST("blocked-ips/remove") suspend fun removeBlockedIp(@Body ip: BlockedIp): Response<ApiResponse<List<BlockedIp>>>

    @GET("config/update") suspend fun getUpdateConfig(): Response<ApiResponse<AppUpdateConfig>>
    @POST("config/update") suspend fun setUpdateConfig(@Body config: AppUpdateConfig): Response<ApiResponse<AppUpdateConfig>>

    /**
     * The base URL getter strips every trailing slash and then adds one, so a property written
     * with none, one or several final slashes ends in exactly one, as Retrofit requires of a base
     * URL.
     */
    companion object {
        /** The one backend setting: the system property backend.url, on this machine by default. */
        val baseUrl: String get() = System.getProperty("backend.url", "http://127.0.0.1:8765/").trimEnd('/') + "/"

        // Builds a fresh Retrofit instance with Gson conversion on every call. The base URL is
        // read at that moment, so changing the system property affects only clients created
        // afterwards.
        fun create(): BackendApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BackendApi::class.java)
    }
}
