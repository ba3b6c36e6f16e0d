/*
 * Shows a modal update prompt built from the backend's update config. It has no dismiss button,
 * and its dismiss request does nothing, so it stays until the caller stops showing it. Update Now
 * reports through onUpdateCheck and then opens the update link in whichever app handles it.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.model.AppUpdateConfig

/** A required update: the dialog stays until the app is updated; the admin can still reach the dashboard. */
@Composable
fun AppUpdateDialog(config: AppUpdateConfig, currentAppVersionName: String, isAdmin: Boolean, onNavigateToAdmin: () -> Unit, onUpdateCheck: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        icon = { Icon(Icons.Default.SystemUpdate, null) },
        title = { Text("Update Available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Shows both the name and the numeric code of the latest version, next to the
                // installed version name.
                Text("Version ${config.latestVersionName} (${config.latestVersionCode}) is available. Installed: $currentAppVersionName.")
                if (config.releaseNotes.isNotBlank()) Text(config.releaseNotes)
                // Only the admin gets a way out of the dialog, to the dashboard.
                if (isAdmin) TextButton(onClick = onNavigateToAdmin) { Text("Admin Dashboard") }
            }
        },
        confirmButton = {
            Button(onClick = {
                onUpdateCheck()
                if (config.updateUrl.isNotBlank()) {
                    // onUpdateCheck has already run even when the link is blank. runCatching
                    // absorbs the exception when no app can open the URI, and the dialog stays up.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(config.updateUrl))) }
                }
            }) { Text("Update Now") }
        }
    )
}
