/*
 * Admin screen with four tabs over data loaded from the repository: payment orders, users, blocked
 * IP addresses and the app update config. All four are fetched together in one LaunchedEffect
 * keyed on a reload counter. Every mutation goes through act, which runs the repository call and
 * then bumps the counter, so everything is fetched again. Blocking a user opens a dialog that
 * collects a reason before the repository is called. Fetch failures show as empty lists or a
 * default config, because the repository getters never throw.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.SubscriptionRepository
import com.example.model.AppUpdateConfig
import com.example.model.BlockedIp
import com.example.model.PaymentOrder
import com.example.model.UserProfile
import kotlinx.coroutines.launch

/** Orders, users, blocked IP addresses and the update config, for the admin account. */
@Composable
fun AdminDashboardScreen(currentUser: UserProfile, repository: SubscriptionRepository, onNavigateBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Index of the selected tab: 0 is orders, 1 is users, 2 is blocked IPs, and any other value
    // shows the update form.
    var section by remember { mutableIntStateOf(0) }
    // Bumped after each action; changing it restarts the loading effect below.
    var reload by remember { mutableIntStateOf(0) }
    var orders by remember { mutableStateOf(emptyList<PaymentOrder>()) }
    var users by remember { mutableStateOf(emptyList<UserProfile>()) }
    var blockedIps by remember { mutableStateOf(emptyList<BlockedIp>()) }
    // Null until the first load finishes, so the update tab stays empty until then.
    var config by remember { mutableStateOf<AppUpdateConfig?>(null) }
    // The user the block dialog is open for; null hides the dialog.
    var blockingUser by remember { mutableStateOf<UserProfile?>(null) }
    // The four requests run one after another. A new reload value cancels a load still in progress
    // and starts over.
    LaunchedEffect(reload) {
        orders = repository.getAllOrders()
        users = repository.getAllUsers()
        blockedIps = repository.getBlockedIps()
        config = repository.getAppUpdateConfig()
    }
    // The Boolean result is ignored: the lists reload after every action, so the screen shows
    // whatever the backend then returns.
    fun act(action: suspend () -> Boolean) {
        scope.launch { action(); reload++ }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack, content = backToBrowserIcon)
            Text("Admin Dashboard", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        // Shows an empty line when the account has no email.
        Text(currentUser.email ?: "", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
        TabRow(selectedTabIndex = section) {
            listOf("Orders", "Users", "Blocked IPs", "Update").forEachIndexed { i, title ->
                Tab(section == i, { section = i }, text = { Text(title) })
            }
        }
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (section) {
                // ItemKeyAt is given the order-id selector and the list to produce each row's key.
                0 -> items(orders.size, ItemKeyAt({ it.id }, orders)) { i ->
                    val order = orders[i]
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // The amount is truncated to a whole number for display, so 499.99
                            // shows as 499.
                            Text("${order.email} • ${order.planName} • ৳${order.amount.toInt()}", fontWeight = FontWeight.Bold)
                            Text("${order.paymentMethod} from ${order.senderNumber} • TrxID ${order.transactionId} • ${order.paymentType}")
                            Text("Status: ${order.status}")
                            // Approve and Reject appear only while the status is pending; once a
                            // reloaded order carries another status, they disappear.
                            if (order.status == "pending") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { act { repository.approveOrder(order.id) } }) { Text("Approve") }
                                OutlinedButton(onClick = { act { repository.rejectOrder(order.id) } }) { Text("Reject") }
                            }
                        }
                    }
                }
                1 -> items(users.size, ItemKeyAt({ it.uid }, users)) { i ->
                    val user = users[i]
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Falls back to the uid when the profile has no email.
                                Text(user.email ?: user.uid, fontWeight = FontWeight.Bold)
                                // A blank plan name shows as No plan.
                                Text("${user.planName.ifBlank { "No plan" }} • ${user.deviceModel} • ${user.ipAddress}")
                                if (user.isBlocked) Text("Blocked: ${user.blockReason}", color = MaterialTheme.colorScheme.error)
                            }
                            // Unblocking goes straight to the repository with an empty reason.
                            // Blocking first opens the dialog through blockingUser.
                            if (user.isBlocked) OutlinedButton(onClick = { act { repository.setUserBlocked(user.uid, false, "") } }) { Text("Unblock") }
                            else Button(onClick = { blockingUser = user }) { Text("Block") }
                        }
                    }
                }
                2 -> {
                    // The add form is a single item above the list, and its text fields keep their
                    // state inside that item.
                    item {
                        var ip by remember { mutableStateOf("") }
                        var reason by remember { mutableStateOf("") }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(ip, { ip = it }, Modifier.fillMaxWidth(), label = { Text("IP Address") }, singleLine = true)
                            OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text("Reason") }, singleLine = true)
                            Button(onClick = { act { repository.blockIp(ip.trim(), reason) }; ip = ""; reason = "" }) { Text("Block IP") }
                        }
                    }
                    // Each row's Unblock sends only the address.
                    items(blockedIps.size, ItemKeyAt({ it.ipAddress }, blockedIps)) { i ->
                        val blocked = blockedIps[i]
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${blocked.ipAddress} • ${blocked.reason}", Modifier.weight(1f))
                            TextButton(onClick = { act { repository.unblockIp(blocked.ipAddress) } }) { Text("Unblock") }
                        }
                    }
                }
                else -> config?.let { current ->
                    item(key = current.hashCode()) {
                        // The item above is keyed on the config's hash. When a reload brings
                        // different values, the item is recreated and these fields start from the
                        // new values; when the values are the same, the admin's unsaved edits
                        // stay.
                        var code by remember { mutableStateOf(current.latestVersionCode.toString()) }
                        var name by remember { mutableStateOf(current.latestVersionName) }
                        var link by remember { mutableStateOf(current.updateUrl) }
                        var notes by remember { mutableStateOf(current.releaseNotes) }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Version Code") }, singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Version Name") }, singleLine = true)
                            OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), label = { Text("Update Link") }, singleLine = true)
                            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Release Notes") })
                            // A version code that is not a whole number is saved as 0; for
                            // example, 12a becomes 0.
                            Button(onClick = {
                                act { repository.saveAppUpdateConfig(AppUpdateConfig(code.toIntOrNull() ?: 0, name, link, notes)) }
                            }) { Text("Save Update Config") }
                        }
                    }
                }
            }
        }
    }

    // Each opening starts with an empty reason, because the remembered state leaves composition
    // when blockingUser becomes null.
    blockingUser?.let { user ->
        var reason by remember { mutableStateOf("") }
        // Confirm closes the dialog first and then blocks with whatever reason was typed, which
        // may be empty.
        AlertDialog(
            onDismissRequest = { blockingUser = null },
            title = { Text("Block ${user.email ?: user.uid}") },
            text = { OutlinedTextField(reason, { reason = it }, label = { Text("Block Reason") }) },
            confirmButton = { Button(onClick = { blockingUser = null; act { repository.setUserBlocked(user.uid, true, reason) } }) { Text("Confirm Block") } },
            dismissButton = { TextButton(onClick = { blockingUser = null }) { Text("Cancel") } }
        )
    }
}
