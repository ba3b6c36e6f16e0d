/*
 * Repeatedly fetches a user's profile as an endless flow, emitting null for a blank id or any
 * failed fetch.
 */
package com.example.data

import android.util.Log
import com.example.model.UserProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun SubscriptionRepository.observeUserProfile(userId: String): Flow<UserProfile?> = flow {
    // A blank id emits a single null and completes without any request.
    if (userId.isBlank()) {
        emit(null)
        return@flow
    }

    // Poll the backend every 10 seconds
    while (true) {
        try {
            val response = api.getUserProfile(userId)
            val body = response.body()
            // Null data on a successful response is also emitted as null, so collectors cannot
            // tell it from a failure.
            if (response.isSuccessful && body?.success == true) {
                emit(body.data)
            } else {
                emit(null)
            }
        } catch (e: Exception) {
            Log.w("SubscriptionRepo", "Error fetching profile: ${e.message}")
            emit(null)
        }
        delay(10000)
    }
}
