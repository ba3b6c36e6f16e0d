/*
 * Sends a new price for one package to the subscription repository and shows a short toast chosen
 * by the boolean it returns; no shared state is touched.
 */
package com.example.ui

import android.content.Context
import android.widget.Toast
import com.example.data.SubscriptionRepository

class UpdatePackagePrice(
    private val subscriptionRepository: SubscriptionRepository,
    private val packageId: String,
    private val newPrice: Double,
    private val context: Context
) {
    suspend operator fun invoke() {
        val success = subscriptionRepository.updatePackagePrice(packageId = packageId, newPrice = newPrice)
        if (success) {
            Toast.makeText(
                context,
                "Price updated successfully!",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // A false result only shows this message; nothing is retried.
            Toast.makeText(
                context,
                "Failed to update price",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
