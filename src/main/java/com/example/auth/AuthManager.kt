/*
 * Signs users in or up through the backend and keeps the resulting profile as JSON in private
 * shared preferences, so it survives restarts. Sign-in and sign-up both go through authenticate,
 * which stores the user and publishes it on a state flow only when the response reports success
 * with data. Sign-out clears both the stored user and the flow. The flow is seeded from the stored
 * JSON at construction, so collectors see the last user before any network call.
 */
package com.example.auth

import android.content.Context
import com.example.data.BackendApi
import com.example.model.UserProfile
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** E-mail and password sign-in against the sign-in service; the signed-in user is kept across restarts. */
class AuthManager(context: Context) {
    private val prefs = context.getSharedPreferences("auth_session", Context.MODE_PRIVATE)
    private val api = BackendApi.create()
    private val gson = Gson()

    /**
     * Null when nothing is stored; the stored JSON is parsed once here, at construction.
     */
    private val _currentUser = MutableStateFlow(prefs.getString("user", null)?.let { gson.fromJson(it, UserProfile::class.java) })
    val currentUser: StateFlow<UserProfile?> = _currentUser

    fun getCurrentUser(): UserProfile? = _currentUser.value

    suspend fun signIn(email: String, password: String): Result<UserProfile> =
        authenticate(signUp = false, mapOf("email" to email.trim(), "password" to password))

    suspend fun signUp(email: String, password: String, displayName: String): Result<UserProfile> =
        authenticate(signUp = true, mapOf("email" to email.trim(), "password" to password, "displayName" to displayName.trim()))

    /** Checks the signed-in user's password again without changing who is signed in. */
    suspend fun reauthenticate(password: String): Boolean {
        val email = getCurrentUser()?.email ?: return false
        return try {
            // Only the answer's success flag matters: the returned profile is discarded and the
            // stored user is left alone. Any network or parsing exception counts as a wrong
            // password.
            api.signIn(mapOf("email" to email, "password" to password)).body()?.success == true
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun authenticate(signUp: Boolean, body: Map<String, String>): Result<UserProfile> = try {
        val response = if (signUp) api.signUp(body) else api.signIn(body)
        // A non-2xx response with no body, success=false, or success=true with null data all give
        // null here, and so a failure.
        val user = response.body()?.takeIf { it.success }?.data
        if (user == null) {
            Result.failure(Exception(response.body()?.message ?: "Authentication failed"))
        } else {
            // Persist, then publish; apply writes to disk asynchronously.
            prefs.edit().putString("user", gson.toJson(user)).apply()
            _currentUser.value = user
            Result.success(user)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun signOut() {
        prefs.edit().remove("user").apply()
        _currentUser.value = null
    }
}
