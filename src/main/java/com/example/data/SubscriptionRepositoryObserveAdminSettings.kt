/*
 * Produces a cold flow that emits one empty settings map and then completes.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun observeAdminSettings(): Flow<Map<String, Any>> = flow {
    emit(emptyMap())
}
