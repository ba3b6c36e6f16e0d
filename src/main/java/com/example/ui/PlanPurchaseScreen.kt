/*
 * Defines reusable pieces of a plan purchase and admin pricing screen as top-level composable
 * lambdas, so callers can pass them straight into Material 3 slot parameters such as a button's
 * content, a text field's label, placeholder or leading icon, or a lazy list item. The receiver
 * type of each lambda decides where it can be invoked: RowScope values fit row-shaped button
 * slots, LazyItemScope values fit item blocks of a lazy list, and ColumnScope values fit Card
 * content. Some values nest others: extensionNoticeItem calls extensionNoticeContent, devicesCard calls
 * devicesCardContent and uploadRow calls uploadIconBox. Colors and typography are read from
 * MaterialTheme each time a lambda composes, so they follow the theme active where it is used.
 */
package com.example.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.auth.AuthManager
import com.example.data.SubscriptionRepository
import com.example.data.observeUserOrders
import com.example.model.PaymentMethodConfig
import com.example.model.PlanPackage
import com.example.model.UserProfile
import com.example.util.DeviceUtils
import com.example.util.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The content description is read out by accessibility services, unlike the icons below that pass
 * null and are treated as decoration.
 */
val backToBrowserIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back to Browser") }
/**
 * The RowScope receiver means this can only be invoked inside a row-shaped slot such as Button
 * content; the 16 dp icon and 4 dp spacer keep it compact next to the 12 sp label.
 */
val adminPanelButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.AdminPanelSettings, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("Admin Panel", fontSize = 12.sp) }
/**
 * Tinted with the scheme's error color instead of the default content color the icon would
 * otherwise inherit.
 */
val signOutIcon: @Composable () -> Unit = { Icon(Icons.Default.Logout, "Sign Out", tint = MaterialTheme.colorScheme.error) }
/**
 * Icon, spacer and notice sit in one padded row with vertically centered children; the text uses
 * onSurface so it stays readable over the translucent surface extensionNoticeItem draws behind it.
 */
val extensionNoticeContent: @Composable () -> Unit = {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.AddCircle, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Text("✓ মেয়াদ বৃদ্ধি সুবিধা: আপনি নতুন কোনো প্ল্যান কিনলে বর্তমান অবশিষ্ট মেয়াদের সাথে নতুন মেয়াদ যুক্ত হয়ে যাবে।", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                    }
                }
/**
 * Wraps extensionNoticeContent in a full-width rounded surface filled with primaryContainer at 35
 * percent alpha, so the page background shows through; the border comes from
 * CardDefaults.outlinedCardBorder with enabled set to false.
 */
val extensionNoticeItem: @Composable LazyItemScope.() -> Unit = {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                    border = CardDefaults.outlinedCardBorder(enabled = false)
                ) {
                    extensionNoticeContent()
                }
            }
/**
 * The icon is tinted onPrimary, so it is only visible on a primary-colored background supplied by
 * the caller; contentAlignment centers the 26 dp icon in whatever size the parent gives the box.
 */
val adminIconBox: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.AdminPanelSettings, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.onPrimary) } }
/**
 * Carries no styling of its own, so it inherits the content color and text style of the button it
 * fills.
 */
val submitButtonText: @Composable RowScope.() -> Unit = { Text("প্রবেশ করুন") }
/**
 * White text with no background of its own; its contrast depends on the badge container the caller
 * wraps around it, and the padding sets the badge's inner spacing.
 */
val pendingLabel: @Composable () -> Unit = {
                                Text(
                                    "Pending",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
/**
 * The day counts are fixed in this string, so changing which plans are offered also means changing
 * this header.
 */
val premiumHeader: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Premium Paid Packages (15, 30 & 90 Days)",
                            modifier = Modifier.padding(top = 8.dp),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
/**
 * The ColumnScope receiver matches Card's content slot, which is how devicesCard invokes it; the
 * explicit 17 sp line height keeps the wrapped multi-line policy text evenly spaced.
 */
val devicesCardContent: @Composable ColumnScope.() -> Unit = {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Devices,
                            null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "নিরাপত্তা নীতি: একটি অ্যাকাউন্ট একসাথে ২টি মোবাইলে ব্যবহার করা যাবে না। অন্য ডিভাইসে লগইন করলে আগের ডিভাইস স্বয়ংক্রিয়ভাবে লগআউট হয়ে যাবে।",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            lineHeight = 17.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
/**
 * Filled with surfaceContainer from the active scheme and sized to full width so it lines up with
 * the other list items.
 */
val devicesCard: @Composable LazyItemScope.() -> Unit = {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer
                    )
                ) {
                    devicesCardContent()
                }
            }
/**
 * Same icon as adminPanelButtonContent but at 18 dp with a wider 8 dp gap and default text size,
 * for a larger button.
 */
val adminControlButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.AdminPanelSettings, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Admin Control Panel (Password Protected)") }
/**
 * Tinted onSurfaceVariant so it reads as secondary to the content it dismisses.
 */
val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
/**
 * A 14 dp icon with a 12 sp bold label fits a small inline button; the icon also carries its own
 * description for accessibility.
 */
val copyButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Default.ContentCopy, "Copy", Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)); Text("কপি", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
/**
 * Centered column with an info icon, a bold message and a smaller secondary line; both texts also
 * set TextAlign.Center because horizontalAlignment only centers each child, not the wrapped lines
 * inside it.
 */
val infoColumn: @Composable () -> Unit = { Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.Default.Info, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.height(6.dp)); Text("বর্তমানে কোনো পেমেন্ট মেথড সক্রিয় নেই।", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium); Spacer(Modifier.height(2.dp)); Text("অনুগ্রহ করে অ্যাডমিনের সাথে যোগাযোগ করুন।", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall) } }
val phoneHelpText: @Composable () -> Unit = { Text("যে নম্বর থেকে টাকা পাঠিয়েছেন") }
/**
 * Shown only while the field is empty as a format hint; nothing here restricts what the field
 * accepts.
 */
val phonePlaceholder: @Composable () -> Unit = { Text("e.g. 017XXXXXXXX") }
val phoneIcon: @Composable () -> Unit = { Icon(Icons.Default.Phone, null, tint = MaterialTheme.colorScheme.primary) }
/**
 * The asterisk exists only in the label text; no check in this code requires the field to be
 * filled.
 */
val trxIdLabel: @Composable () -> Unit = { Text("Transaction ID (TrxID) *") }
val trxIdPlaceholder: @Composable () -> Unit = { Text("e.g. 9J29DK10") }
/**
 * Null description because the field's label already names it.
 */
val receiptIcon: @Composable () -> Unit = { Icon(Icons.Default.ReceiptLong, null, tint = MaterialTheme.colorScheme.primary) }
/**
 * Centered inside the 38 dp circle that uploadRow draws around it.
 */
val uploadIconBox: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.CloudUpload, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary) } }
/**
 * The "Remove" description makes this icon announceable, and the error tint matches signOutIcon.
 */
val removeIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "Remove", tint = MaterialTheme.colorScheme.error) }
/**
 * Horizontally centers the circle and the two-line text column; the circle uses primary at 12
 * percent alpha so the primary-tinted icon inside stays distinct from it.
 */
val uploadRow: @Composable () -> Unit = { Row(modifier = Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { Surface(modifier = Modifier.size(38.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) { uploadIconBox() } ; Spacer(Modifier.width(12.dp)); Column { Text("পেমেন্ট স্ক্রিনশট আপলোড করুন *", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold); Text("গ্যালারি থেকে স্ক্রিনশট রসিদ যুক্ত করুন", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) } } }
/**
 * Bold, unlike the plain labels of saveAllPricesText and cancelButtonText that follow.
 */
val buyPlanButtonText: @Composable RowScope.() -> Unit = { Text("Buy Plan", fontWeight = FontWeight.Bold) }
val saveAllPricesText: @Composable RowScope.() -> Unit = { Text("Save All Prices") }
val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Title row for the price editor; the icon is decorative and tinted primary.
 */
val manageAdminRow: @Composable () -> Unit = { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.AdminPanelSettings, null, tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(8.dp)); Text("Admin Panel: Manage Prices", fontWeight = FontWeight.Bold) } }
/**
 * These three price labels repeat the 15, 30 and 90 day set named in premiumHeader, so changing
 * the plan set means updating all of them.
 */
val fifteenDayPriceLabel: @Composable () -> Unit = { Text("15 Days Plan Price (BDT)") }
val thirtyDayPriceLabel: @Composable () -> Unit = { Text("30 Days Plan Price (BDT)") }
val ninetyDayPriceLabel: @Composable () -> Unit = { Text("90 Days Plan Price (BDT)") }

/** Plans, the free trial, paid orders and the admin's price editor, built from the pieces above. */
@Composable
fun PlanPurchaseScreen(
    currentUser: UserProfile,
    userProfile: UserProfile?,
    repository: SubscriptionRepository,
    authManager: AuthManager,
    onNavigateBack: () -> Unit,
    onNavigateToAdmin: () -> Unit,
    onSuccess: () -> Unit
) {
    val context = LocalContext.current
    // The purchase pieces show toasts, so they run on the main thread
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val isAdmin = currentUser.isAdmin
    var reload by remember { mutableIntStateOf(0) }
    var packages by remember { mutableStateOf(emptyList<PlanPackage>()) }
    var methods by remember { mutableStateOf(emptyList<PaymentMethodConfig>()) }
    LaunchedEffect(reload) {
        packages = repository.getPackages()
        methods = repository.getPaymentMethods()
    }
    val orders by remember(currentUser.uid) { repository.observeUserOrders(currentUser.uid) }.collectAsStateWithLifecycle(emptyList())
    val ipAddressState = remember { mutableStateOf("Unknown") }
    LaunchedEffect(Unit) { ipAddressState.value = DeviceUtils.getPublicIpAddress() }
    val isActivatingState = remember { mutableStateOf(false) }
    val isDeviceTrialClaimedState = remember { mutableStateOf(false) }
    val selectedPlanState = remember { mutableStateOf<PlanPackage?>(null) }
    val showPaymentDialogState = remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showPriceEditor by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (userProfile?.isSubscriptionValid() == true) IconButton(onClick = onNavigateBack, content = backToBrowserIcon)
            Text("Choose Your Plan", Modifier.weight(1f).padding(start = 8.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            if (isAdmin) OutlinedButton(onClick = { showPriceEditor = true }, content = adminPanelButtonContent)
            IconButton(onClick = { authManager.signOut() }, content = signOutIcon)
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val pending = orders.filter { !it.isApproved && it.status == "pending" }
            items(pending.size, ItemKeyAt({ it.id }, pending)) { i ->
                val order = pending[i]
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${order.planName} • TrxID ${order.transactionId}", Modifier.weight(1f))
                    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFE65100), content = pendingLabel)
                }
            }
            if (userProfile?.trialClaimed != true && !isDeviceTrialClaimedState.value) item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Free 24 Hours Trial", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("One free trial per account, device and network.", style = MaterialTheme.typography.bodySmall)
                        Button(
                            enabled = !isActivatingState.value,
                            onClick = {
                                isActivatingState.value = true
                                scope.launch {
                                    ClaimFreeTrial(
                                        repository, currentUser, DeviceUtils.getDeviceId(context), DeviceUtils.getDeviceModel(), context,
                                        onSuccess, ipAddressState, isActivatingState, isDeviceTrialClaimedState
                                    )()
                                }
                            }
                        ) { Text("Claim Free Trial") }
                    }
                }
            }
            item(content = premiumHeader)
            items(packages.size, ItemKeyAt({ it.id }, packages)) { i ->
                val pkg = packages[i]
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(pkg.name, fontWeight = FontWeight.Bold)
                            Text("${pkg.days} days • ৳${pkg.price.toInt()} BDT", color = MaterialTheme.colorScheme.primary)
                        }
                        Button(onClick = SelectPlan(pkg, selectedPlanState, showPaymentDialogState), content = buyPlanButtonText)
                    }
                }
            }
            item(content = extensionNoticeItem)
            item(content = devicesCard)
            if (isAdmin) item {
                Button(onClick = { showPasswordDialog = true }, modifier = Modifier.fillMaxWidth(), content = adminControlButtonContent)
            }
        }
    }

    val plan = selectedPlanState.value
    if (showPaymentDialogState.value && plan != null) {
        var methodIndex by remember { mutableIntStateOf(0) }
        val currentMethod = methods.getOrNull(methodIndex)
        val senderNumberState = remember { mutableStateOf("") }
        val transactionIdState = remember { mutableStateOf("") }
        val screenshotBase64State = remember { mutableStateOf("") }
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) screenshotBase64State.value = ImageUtils.uriToBase64(context, uri) ?: ""
        }
        AlertDialog(
            onDismissRequest = { showPaymentDialogState.value = false },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${plan.name} • ৳${plan.price.toInt()}", Modifier.weight(1f))
                    IconButton(onClick = { showPaymentDialogState.value = false }, content = closeIcon)
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (currentMethod == null) infoColumn() else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            methods.forEachIndexed { i, m -> FilterChip(i == methodIndex, { methodIndex = i }, { Text(m.name) }) }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(currentMethod.number, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            TextButton(onClick = {
                                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                    .setPrimaryClip(ClipData.newPlainText("number", currentMethod.number))
                            }, content = copyButtonContent)
                        }
                    }
                    OutlinedTextField(
                        senderNumberState.value, { senderNumberState.value = it }, label = phoneHelpText, placeholder = phonePlaceholder,
                        leadingIcon = phoneIcon, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    OutlinedTextField(
                        transactionIdState.value, { transactionIdState.value = it }, label = trxIdLabel, placeholder = trxIdPlaceholder,
                        leadingIcon = receiptIcon, singleLine = true
                    )
                    if (screenshotBase64State.value.isBlank()) {
                        Surface(Modifier.fillMaxWidth().clickable { picker.launch("image/*") }, shape = RoundedCornerShape(12.dp), content = uploadRow)
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("✓ Screenshot attached", Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                            IconButton(onClick = { screenshotBase64State.value = "" }, content = removeIcon)
                        }
                    }
                }
            },
            confirmButton = {
                Button(enabled = !isActivatingState.value, onClick = {
                    isActivatingState.value = true
                    scope.launch {
                        SubmitPaidPlanOrder(
                            currentMethod, repository, currentUser, plan, context, onSuccess, screenshotBase64State,
                            transactionIdState, senderNumberState, isActivatingState, showPaymentDialogState
                        )()
                    }
                }) { Text("Submit Payment") }
            },
            dismissButton = { TextButton(onClick = { showPaymentDialogState.value = false }, content = cancelButtonText) }
        )
    }

    if (showPasswordDialog) {
        var password by remember { mutableStateOf("") }
        var error by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showPasswordDialog = false },
            icon = { Surface(Modifier.size(44.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primary, content = adminIconBox) },
            title = { Text("Admin Password") },
            text = {
                OutlinedTextField(
                    password, { password = it; error = false }, label = { Text("Password") }, singleLine = true, isError = error,
                    visualTransformation = PasswordVisualTransformation()
                )
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        if (authManager.reauthenticate(password)) {
                            showPasswordDialog = false
                            onNavigateToAdmin()
                        } else {
                            error = true
                        }
                    }
                }, content = submitButtonText)
            },
            dismissButton = { TextButton(onClick = { showPasswordDialog = false }, content = cancelButtonText) }
        )
    }

    if (showPriceEditor) {
        val labels = listOf(15 to fifteenDayPriceLabel, 30 to thirtyDayPriceLabel, 90 to ninetyDayPriceLabel)
        val prices = remember { labels.map { (days, _) -> mutableStateOf(packages.find { it.days == days }?.price?.toInt()?.toString() ?: "") } }
        AlertDialog(
            onDismissRequest = { showPriceEditor = false },
            title = manageAdminRow,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    labels.forEachIndexed { i, (_, label) ->
                        OutlinedTextField(
                            prices[i].value, { prices[i].value = it }, label = label, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        labels.forEachIndexed { i, (days, _) ->
                            val pkg = packages.find { it.days == days }
                            val price = prices[i].value.toDoubleOrNull()
                            if (pkg != null && price != null && price != pkg.price) UpdatePackagePrice(repository, pkg.id, price, context)()
                        }
                        showPriceEditor = false
                        reload++
                    }
                }, content = saveAllPricesText)
            },
            dismissButton = { TextButton(onClick = { showPriceEditor = false }, content = cancelButtonText) }
        )
    }
}
