/*
 * Full-screen notice for an account or address that may not use the app. It shows the given title
 * and message, the block reason, the IP address and the account email. Its only action is signing
 * out through AuthManager, which clears the stored user and publishes null on currentUser; what
 * appears next depends on whoever observes that flow.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.auth.AuthManager

@Composable
fun BlockedAccessScreen(title: String, message: String, blockReason: String?, ipAddress: String, email: String?, authManager: AuthManager) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Block, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.error)
        Text(title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        Text(message, textAlign = TextAlign.Center)
        // A null reason leaves the line out entirely; an empty string still shows Reason: with
        // nothing after it.
        blockReason?.let { Text("Reason: $it", color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        // Always shown, even when the address is empty.
        Text("IP: $ipAddress", style = MaterialTheme.typography.bodySmall)
        email?.let { Text("Account: $it", style = MaterialTheme.typography.bodySmall) }
        // Error-coloured to match the block icon; sign-out happens at once, with no confirmation.
        Button(
            onClick = { authManager.signOut() },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) { Text("Sign Out") }
    }
}
