/*
 * Repeatedly fetches a user's orders as a never-ending flow of lists, where every failure is
 * emitted as an empty list.
 */
package com.example.data

import android.util.Log
import com.example.model.PaymentOrder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun SubscriptionRepository.observeUserOrders(userId: String): Flow<List<PaymentOrder>> = flow {
    // A blank id emits one empty list and completes without any request.
    if (userId.isBlank()) {
        emit(emptyList())
        return@flow
    }

    // Poll the backend every 10 seconds
    while (true) {
        try {
            val response = api.getUserOrders(userId)
            val body = response.body()
            // Needs both HTTP success and the body's success flag; null data still becomes an
            // empty list.
            if (response.isSuccessful && body?.success == true) {
                emit(body.data ?: emptyList())
            } else {
                emit(emptyList())
            }
        } catch (e: Exception) {
            Log.w("SubscriptionRepo", "Error fetching user orders: ${e.message}")
            emit(emptyList())
        }
        delay(10000)
    }
}
