/*
 * Hosts the whole app UI in one Compose tree that picks a screen from the signed-in user, their
 * profile and admin-controlled flows. With no user, only the sign-in screen shows. With a user,
 * the activity resolves device ID, model and public IP, records this device as the active session,
 * then checks in order: a session held by another device, a blocked IP, a suspended account, the
 * admin dashboard, and a valid subscription. Navigation between screens is a saved enum value
 * rather than a navigation library. Tab WebView state is saved when the activity pauses or saves
 * its instance state.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.auth.AuthManager
import com.example.data.SubscriptionRepository
import com.example.data.observeUserProfile
import com.example.model.AppUpdateConfig
import com.example.ui.AdminDashboardScreen
import com.example.ui.AppUpdateDialog
import com.example.ui.BlockedAccessScreen
import com.example.ui.BookmarksHistoryScreen
import com.example.ui.BrowserScreen
import com.example.ui.EarningRewardsScreen
import com.example.ui.PlanPurchaseScreen
import com.example.ui.ProfileScreen
import com.example.ui.SettingsScreen
import com.example.ui.SignInScreen
import com.example.ui.TabWebViewManager
import com.example.ui.TabsScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.util.DeviceUtils
import com.example.viewmodel.BrowserViewModel

/**
 * Single activity that owns the shared view model, the auth manager and the subscription
 * repository, and passes them down to every screen.
 */
class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped view model, so browser state survives configuration changes and one instance
     * is shared by every screen below.
     */
    private val viewModel: BrowserViewModel by viewModels()

    /**
     * Built lazily from applicationContext, so the object does not keep a reference to this
     * activity instance.
     */
    private val authManager by lazy {
        AuthManager(applicationContext)
    }

    /**
     * Also lazy and application-scoped; it is the source of the profile, update config and
     * blocked-IP flows used below.
     */
    private val subscriptionRepository by lazy {
        SubscriptionRepository(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                // Seeding the flow with getCurrentUser() means an already signed-in user goes
                // straight to the signed-in branch, instead of briefly seeing the sign-in screen
                // before the flow's first emission.
                val firebaseUser by authManager.currentUser.collectAsStateWithLifecycle(initialValue = authManager.getCurrentUser())

                val user = firebaseUser
                // Sign-in success is not handled here: once currentUser emits a non-null user,
                // this whole block recomposes into the signed-in branch, which is why onSuccess is
                // empty.
                if (user == null) {
                    SignInScreen(
                        authManager = authManager,
                        subscriptionRepository = subscriptionRepository,
                        onSuccess = {}
                    )
                } else {
                    val context = LocalContext.current
                    // remember keeps the device ID and model for as long as this branch stays
                    // composed, so they are not re-read on every recomposition.
                    val currentDeviceId = remember { DeviceUtils.getDeviceId(context) }
                    val deviceModel = remember { DeviceUtils.getDeviceModel() }
                    // Held as Compose state so that assigning the detected IP recomposes the
                    // blocked-IP check below. The placeholder text is excluded from that check
                    // until a real value replaces it.
                    val ipAddress = remember { mutableStateOf("Detecting...") }

                    // Starts as null until the first profile emission. Null falls through to the
                    // final else branch, and never counts as a session conflict.
                    val userProfile by subscriptionRepository.observeUserProfile(user.uid).collectAsStateWithLifecycle(initialValue = null)

                    // Detect the current IP and register this device's session
                    LaunchedEffect(user.uid) {
                        // The session write waits for the IP lookup, so it records the detected IP
                        // rather than the placeholder. Keyed on uid, a different signed-in user
                        // cancels this run and starts a new lookup and write.
                        ipAddress.value = DeviceUtils.getPublicIpAddress()
                        subscriptionRepository.updateActiveSession(user.uid, currentDeviceId, deviceModel, ipAddress.value)
                    }

                    // A conflict needs a loaded profile whose stored active device ID is non-blank
                    // and differs from this device's ID. A blank or missing stored ID is treated
                    // as no other session.
                    val isSessionConflict = userProfile != null && 
                        (userProfile?.activeDeviceId?.isNotBlank() == true && userProfile?.activeDeviceId != currentDeviceId)

                    // This check comes before all the others, so a conflicting session hides even
                    // the admin dashboard and the update dialog. Dismissing the dialog or pressing
                    // its button both sign out, which returns the UI to the sign-in screen.
                    if (isSessionConflict) {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.background
                        ) {
                            // A full-screen Surface sits behind the dialog, so no app screen is
                            // visible while the conflict lasts.
                            AlertDialog(
                                onDismissRequest = { authManager.signOut() },
                                title = { 
                                    Text(
                                        "ডিভাইস লগইন সীমা সতর্কতা (Login Limit Reached)", 
                                        fontWeight = FontWeight.Bold 
                                    ) 
                                },
                                text = {
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        // Shows the other device's model when the profile has a
                                        // non-blank one, otherwise a generic fallback phrase.
                                        Text(
                                            "আপনার অ্যাকাউন্টটি অন্য একটি ডিভাইসে (${userProfile?.deviceModel?.takeIf { it.isNotBlank() } ?: "অন্য মোবাইল"}) লগইন করা হয়েছে।",
                                            fontWeight = FontWeight.Medium
                                        )
                                        Text(
                                            "একই সাথে ২টি ডিভাইসে অ্যাকাউন্ট ব্যবহার নিষিদ্ধ হওয়ায় এই ডিভাইস থেকে লগআউট করা হলো।",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                },
                                confirmButton = {
                                    Button(
                                        onClick = { authManager.signOut() },
                                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                                    ) {
                                        Text("সাইন-আউট (Sign Out)", fontWeight = FontWeight.Bold)
                                    }
                                },
                                icon = {
                                    Icon(
                                        imageVector = Icons.Default.Security,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.error
                                    )
                                }
                            )
                        }
                    } else {
                        // rememberSaveable keeps the chosen screen across rotation and activity
                        // recreation. It restarts at BROWSER whenever this branch leaves
                        // composition, for example after a session conflict or a sign-out.
                        var currentScreen by rememberSaveable { mutableStateOf(Screen.BROWSER) }

                        // Intercept device back button to navigate within the application screens
                        BackHandler(enabled = currentScreen != Screen.BROWSER) {
                            currentScreen = Screen.BROWSER
                        }

                        // Admin status lets the user bypass both the IP block and the suspension
                        // screen, and gates the first dashboard branch below.
                        val isAdminUser = user.isAdmin

                        // App update configuration
                        val updateConfig by subscriptionRepository.observeAppUpdateConfig().collectAsStateWithLifecycle(initialValue = AppUpdateConfig())
                        // Compared against the remote latestVersionCode. For example, a config
                        // with latestVersionCode 8 gives 8 > 7, so the update dialog is shown. A
                        // default AppUpdateConfig() is what the flow starts with before the first
                        // emission.
                        val currentVersionCode = 7
                        val isUpdateAvailable = updateConfig.latestVersionCode > currentVersionCode

                        // Check whether the current IP address is on the admin's blocked list
                        val allBlockedIps by subscriptionRepository.observeBlockedIps().collectAsStateWithLifecycle(initialValue = emptyList())
                        // Reading the state value here makes this block recompose when the
                        // launched effect stores the detected IP.
                        val currentIp = ipAddress.value
                        // Placeholder and failure values are skipped, so no blocked-list match is
                        // attempted before a real IP is known. Both sides are trimmed, so an entry
                        // saved with stray spaces still matches the same address.
                        val isCurrentIpBlocked = currentIp.isNotBlank() && currentIp != "Unknown" && currentIp != "Detecting..." && allBlockedIps.any { it.ipAddress.trim() == currentIp.trim() }

                        // Show blocked IP address access lock-out screen if blocked (unless Admin account)
                        if (isCurrentIpBlocked && !isAdminUser) {
                            // An IP block takes priority over an account suspension, so a user who
                            // is both sees only this screen.
                            BlockedAccessScreen(
                                title = "আইপি অ্যাড্রেস ব্লক করা হয়েছে (IP Blocked)",
                                message = "আপনার বর্তমান আইপি অ্যাড্রেস ($currentIp) টি অ্যাডমিন কর্তৃক ব্লক করা হয়েছে। এই আইপি ব্যবহার করে কোনো অ্যাকাউন্ট চালানো বা লগইন করা যাবে না।",
                                blockReason = "অ্যাডমিন কর্তৃক আইপি নিরাপত্তা ব্লক",
                                ipAddress = currentIp,
                                email = user.email,
                                authManager = authManager
                            )
                        } else if (userProfile?.isBlocked == true && !isAdminUser) {
                            // An empty or blank stored reason is replaced with a default
                            // suspension reason before it is shown.
                            BlockedAccessScreen(
                                title = "অ্যাকাউন্ট সাসপেন্ড করা হয়েছে (Account Suspended)",
                                message = "আপনার অ্যাকাউন্টটি অ্যাডমিন কর্তৃক সাময়িকভাবে বা স্থায়ীভাবে সাসপেন্ড করা হয়েছে।",
                                blockReason = userProfile?.blockReason?.ifBlank { "পলিসি লঙ্ঘন বা অ্যাডমিন কর্তৃক সাসপেনশন" },
                                ipAddress = currentIp,
                                email = user.email,
                                authManager = authManager
                            )
                        } else if (currentScreen == Screen.ADMIN_DASHBOARD && isAdminUser) {
                            // On the way back, a valid subscription goes to BROWSER, otherwise to
                            // SUBSCRIPTION_PLAN. For example, an admin without a valid plan lands
                            // on the purchase screen rather than the browser.
                            AdminDashboardScreen(
                                currentUser = user,
                                repository = subscriptionRepository,
                                onNavigateBack = { currentScreen = if (userProfile?.isSubscriptionValid() == true) Screen.BROWSER else Screen.SUBSCRIPTION_PLAN }
                            )
                        } else if (userProfile?.isSubscriptionValid() == true) {
                            // Only subscribers reach this when. Every other screen value maps to a
                            // composable here, and each back callback resets to BROWSER.
                            when (currentScreen) {
                                Screen.BROWSER -> {
                                    BrowserScreen(
                                        viewModel = viewModel,
                                        onNavigateToTabs = { currentScreen = Screen.TABS },
                                        onNavigateToBookmarksHistory = { currentScreen = Screen.BOOKMARKS_HISTORY },
                                        onNavigateToEarning = { currentScreen = Screen.EARNING_REWARDS },
                                        onNavigateToSettings = { currentScreen = Screen.SETTINGS },
                                        onNavigateToProfile = { currentScreen = Screen.PROFILE },
                                        onNavigateToSubscription = { currentScreen = Screen.SUBSCRIPTION_PLAN }
                                    )
                                }
                                Screen.TABS -> {
                                    TabsScreen(
                                        viewModel = viewModel,
                                        onNavigateBack = { currentScreen = Screen.BROWSER }
                                    )
                                }
                                Screen.BOOKMARKS_HISTORY -> {
                                    // The callback named onNavigateToSubscription receives a URL.
                                    // It loads that URL into the active tab through the shared
                                    // view model, then switches to BROWSER so the page is visible.
                                    BookmarksHistoryScreen(
                                        viewModel = viewModel,
                                        onNavigateBack = { currentScreen = Screen.BROWSER },
                                        onNavigateToSubscription = { url ->
                                            viewModel.loadUrlInActiveTab(url)
                                            currentScreen = Screen.BROWSER
                                        }
                                    )
                                }
                                Screen.EARNING_REWARDS -> {
                                    EarningRewardsScreen(
                                        viewModel = viewModel,
                                        onNavigateBack = { currentScreen = Screen.BROWSER }
                                    )
                                }
                                Screen.PROFILE -> {
                                    // The profile screen gets the same repository, view model and
                                    // auth manager as the other screens. It also gets callbacks to
                                    // reach the plan screen and the admin dashboard.
                                    ProfileScreen(
                                        currentUser = user,
                                        userProfile = userProfile,
                                        repository = subscriptionRepository,
                                        viewModel = viewModel,
                                        authManager = authManager,
                                        onNavigateBack = { currentScreen = Screen.BROWSER },
                                        onNavigateToPlan = { currentScreen = Screen.SUBSCRIPTION_PLAN },
                                        onNavigateToAdmin = { currentScreen = Screen.ADMIN_DASHBOARD }
                                    )
                                }
                                Screen.SETTINGS -> {
                                    // Sign-out goes through the auth manager. The currentUser flow
                                    // then emitting null is what brings back the sign-in screen.
                                    SettingsScreen(
                                        viewModel = viewModel,
                                        profile = userProfile,
                                        onNavigateBack = { currentScreen = Screen.BROWSER },
                                        onNavigateToSubscription = { currentScreen = Screen.SUBSCRIPTION_PLAN },
                                        onNavigateToAdmin = { currentScreen = Screen.ADMIN_DASHBOARD },
                                        onSignOut = { authManager.signOut() }
                                    )
                                }
                                Screen.SUBSCRIPTION_PLAN -> {
                                    // The plan screen reached from the browser shares its
                                    // callbacks with the fallback plan screen below. onSuccess
                                    // returns to BROWSER, which then shows the browser once the
                                    // profile reports a valid subscription.
                                    PlanPurchaseScreen(
                                        currentUser = user,
                                        userProfile = userProfile,
                                        repository = subscriptionRepository,
                                        authManager = authManager,
                                        onNavigateBack = { currentScreen = Screen.BROWSER },
                                        onNavigateToAdmin = { currentScreen = Screen.ADMIN_DASHBOARD },
                                        onSuccess = { currentScreen = Screen.BROWSER }
                                    )
                                }
                                Screen.ADMIN_DASHBOARD -> {
                                    AdminDashboardScreen(
                                        currentUser = user,
                                        repository = subscriptionRepository,
                                        onNavigateBack = { currentScreen = Screen.BROWSER }
                                    )
                                }
                            }
                        } else {
                            // No profile yet or the subscription is not valid
                            PlanPurchaseScreen(
                                currentUser = user,
                                userProfile = userProfile,
                                repository = subscriptionRepository,
                                authManager = authManager,
                                onNavigateBack = { currentScreen = Screen.BROWSER },
                                onNavigateToAdmin = { currentScreen = Screen.ADMIN_DASHBOARD },
                                onSuccess = { currentScreen = Screen.BROWSER }
                            )
                        }

                        // Show the app update dialog when a newer version is available, except on the admin dashboard
                        if (isUpdateAvailable && currentScreen != Screen.ADMIN_DASHBOARD) {
                            // The dialog is composed after the screen chain, so it appears over
                            // whichever screen was chosen, including the blocked screens. It is
                            // left out only while currentScreen is ADMIN_DASHBOARD.
                            AppUpdateDialog(
                                config = updateConfig,
                                currentAppVersionName = "7.0",
                                isAdmin = isAdminUser,
                                onNavigateToAdmin = { currentScreen = Screen.ADMIN_DASHBOARD },
                                onUpdateCheck = {
                                    Toast.makeText(this@MainActivity, "ভার্সন পরীক্ষা করা হচ্ছে...", Toast.LENGTH_SHORT).show()
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when an intent is delivered to this already running activity instead of creating a new
     * one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent() calls return the newest one rather than
        // the intent that first launched the activity.
        setIntent(intent)
    }

    /**
     * Tab WebView states are saved at every pause, so they are written whenever the activity
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        TabWebViewManager.saveAllStates()
    }

    /**
     * Saves tab states again alongside the instance-state bundle, so any change made after onPause
     * is also captured.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        TabWebViewManager.saveAllStates()
    }
}
