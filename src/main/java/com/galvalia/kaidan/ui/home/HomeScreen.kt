/*
 * Builds the home screen: a top bar with logout, sync, lock and settings actions above one
 * adaptive grid of full-width banner and card rows, followed by the recent documents. Data comes
 * from a HomeViewModel built from the container, together with values read straight from the
 * container: prefs, license state, the repository's local store and the updater. The view model
 * reloads whenever the container's sync tick changes. Two local flags drive dialogs: confirmLogout
 * controls the logout confirmation and unlocking shows the unlock prompt. The document-type cards
 * take a denied set of "<apiCode>:new" and "<apiCode>:view" entries, and a view denial also
 * disables New.
 */
package com.galvalia.kaidan.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.R
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.session.Session
import com.galvalia.kaidan.license.LicStatus
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.ui.lock.UnlockDialog

/** Home screen: a grid of banners, document cards and recent documents. */
@Composable
fun HomeScreen(
    container: AppContainer,
    session: Session?,
    onSettings: () -> Unit,
    onChangePassword: () -> Unit,
    onLicense: () -> Unit,
    onNew: (DocType) -> Unit,
    onList: (DocType) -> Unit,
    onOpen: (SalesDoc) -> Unit,
    onDashboard: () -> Unit = {},
) {
    // The factory runs only when the current ViewModelStoreOwner has no HomeViewModel yet, so
    // recompositions reuse one instance and keep the container it was first built with.
    val vm: HomeViewModel = viewModel(factory = viewModelFactory { initializer { HomeViewModel(container) } })
    // rememberSaveable keeps an open logout confirmation across configuration changes such as
    // rotation, while the unlocking flag below is lost on recreation.
    val confirmLogoutState = rememberSaveable { mutableStateOf(false) }
    var confirmLogout by confirmLogoutState
    // Unlock prompt, shown while an unlock has been requested.
    val unlockingState = remember { mutableStateOf(false) }
    var unlocking by unlockingState
    // The dialog's trailing callback clears the flag, which removes the dialog on the next
    // recomposition.
    if (unlocking) UnlockDialog(container) { unlocking = false }

    // Reload the dashboard whenever the container's sync tick changes.
    val tick = container.syncTick
    // The effect runs once on first composition, and again with the previous load cancelled each
    // time the tick value differs.
    LaunchedEffect(tick) { vm.load() }

    // Identity chips of the top bar: who is logged in and, when set, the book.
    @Composable
    fun RowScope.HeaderIdentityChips() {
        listOf(session?.shownName.orEmpty(), container.settings.accountBookId).filter { it.isNotBlank() }.forEach {
            Text(it, color = Color.White, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(end = 8.dp))
        }
    }

    // In demo mode the bar shows the offline actions of HomeTopBarActions (language, refresh,
    // lock, settings, logout) instead of the identity chips and sync.
    Scaffold(topBar = {
        BlueTopBar("CITSBILL", null, true, actions = {
            if (container.isDemo()) return@BlueTopBar HomeTopBarActions(vm, container, onSettings, confirmLogoutState, unlockingState)(this)
            HeaderIdentityChips()
            FilledTonalIconButton(onClick = { confirmLogout = true }) {
                // Tapping logout only raises confirmLogout; vm.logout is called from the dialog's
                // confirm button at the end of this function.
                stringResource(R.string.logout).toTooltipBox { Icon(Icons.AutoMirrored.Filled.ExitToApp, null) }
            }
            FilledTonalIconButton(onClick = { vm.sync() }) {
                (if (vm.syncing) "Syncing…" else "Sync").toTooltipBox { Icon(Icons.Filled.Sync, null) }
            }
            if (!container.prefs.appLocked) {
                // The sync button's tooltip reads "Syncing…" or "Sync". Lock is offered only while
                // unlocked, and pressing it also sets unlocking, so the unlock prompt appears at once.
                FilledTonalIconButton(onClick = { container.lock(); unlocking = true }) {
                    "Lock app".toTooltipBox { Icon(Icons.Filled.Lock, null) }
                }
            }
            FilledTonalIconButton(onClick = onSettings) {
                stringResource(R.string.settings).toTooltipBox { Icon(Icons.Filled.Settings, null) }
            }
        })
    }) { pad ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(340.dp),
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every row here spans maxLineSpan, so it fills the width however many columns fit;
            // only the recent documents share rows. For example, 1000 dp minus 32 dp padding
            // leaves 968 dp, enough for two 340 dp columns with 12 dp spacing but not three (1044
            // dp).
            item(span = { GridItemSpan(maxLineSpan) }) { SessionHeader(session, container) }

            // Lock banner while the app is locked; tapping it opens the unlock prompt.
            if (container.prefs.appLocked) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // The banner reuses the same unlocking flag as the lock button, so both paths
                    // open the one UnlockDialog.
                    LockedBanner { unlocking = true }
                }
            }

            // Local auth only: ask for a password change when the user must change it.
            val me = if (container.localAuth) {
                // With no session, orEmpty passes an empty name instead of null.
                container.users.find(session?.username.orEmpty())
            } else null
            // The banner needs local auth and a found user flagged mustChange; without local auth,
            // me is null and the banner never appears.
            if (me != null && me.mustChange) {
                item(span = { GridItemSpan(maxLineSpan) }) { ChangePasswordBanner(onChangePassword) }
            }

            // Trial banner while the license is in trial.
            val lic = container.license.state
            // Only TRIAL status adds the banner; other statuses add nothing here.
            if (lic.status == LicStatus.TRIAL) {
                item(span = { GridItemSpan(maxLineSpan) }) { TrialBanner(onLicense, lic) }
            }

            // Sync status, only when a local store exists.
            container.repository.localStore?.let { ls ->
                item(span = { GridItemSpan(maxLineSpan) }) { with(HomeCardItem(vm, ls, container)) { Item() } }
            }

            // Bills pending or failed to sync.
            container.repository.localStore?.takeIf { it.pendingCount > 0 || it.failedCount > 0 }
                ?.let { ls ->
                    item(span = { GridItemSpan(maxLineSpan) }) { PendingBanner(ls, vm) }
                }

            // Update banner when a newer release is available.
            container.updater.available?.latest?.let { rel ->
                item(span = { GridItemSpan(maxLineSpan) }) { UpdateBanner(container, rel) }
            }

            // Dashboard entry for the admin user; never in demo mode.
            val isAdmin = !container.isDemo() && container.isAdmin(session?.username.orEmpty())
            // Demo mode is checked before isAdmin, so the admin lookup never runs in demo mode.
            if (isAdmin) item(span = { GridItemSpan(maxLineSpan) }) {
                AdminDashboardCard(onDashboard)
            }

            // Each showOnHome preference decides whether a document type gets its card row and
            // whether its recent documents are listed.
            val p = container.prefs
            val showCash = p.showOnHome(DocType.CASH_SALE)
            val showInv = p.showOnHome(DocType.INVOICE)
            if (showCash || showInv) {
                // Cash sale and invoice share one row, added when either is enabled; both flags
                // are passed so the row knows which cards to show.
                item(span = { GridItemSpan(maxLineSpan) }) { DocTypeRow(showCash, onNew, onList, vm, showInv) }
            }
            if (p.showOnHome(DocType.SALES_ORDER)) {
                item(span = { GridItemSpan(maxLineSpan) }) { SalesOrderRow(onNew, onList, vm) }
            }
            if (p.showOnHome(DocType.RECEIPT)) {
                item(span = { GridItemSpan(maxLineSpan) }) { ReceiptRow(onNew, onList, vm) }
            }

            // The footer always sits after the card rows and before the error and recent
            // documents.
            item(span = { GridItemSpan(maxLineSpan) }) { HomeFooter(vm) }

            vm.error?.let { e -> item(span = { GridItemSpan(maxLineSpan) }) { ErrorBanner(e) } }

            // If recent documents exist but all are filtered out below, neither this message nor
            // any document row appears.
            if (!vm.loading && vm.error == null && vm.recent.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { EmptyRecentDocsMessage() }
            }

            // Recent docs whose type is shown on Home; docs made from a cash sale follow the cash-sale setting.
            val visible = vm.recent.filter {
                // A document whose own type is hidden still shows when it came from a cash sale
                // and cash sales are shown. For example, an invoice with fromCashSale set stays
                // visible while invoices are hidden and cash sales are shown.
                p.showOnHome(it.docType) || (it.fromCashSale && p.showOnHome(DocType.CASH_SALE))
            }
            // Lazy grid keys must be unique, so a repeated docType/docNo pair in recent makes the
            // grid throw.
            items(visible, key = { it.docType.apiCode + it.docNo }) { RecentDocRow(it, onOpen) }
        }
    }

    // Both buttons clear the flag first, so the dialog closes whether or not logout proceeds.
    if (confirmLogout) {
        AlertDialog(onDismissRequest = { confirmLogout = false }, title = { LogoutTitle() }, text = { LogoutMessage() },
            confirmButton = { TextButton(onClick = { confirmLogout = false; vm.logout() }) { ConfirmLogoutLabel() } },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { CancelLogoutLabel() } })
    }
}

/**
 * Full-width card for sales orders (or receipts) with list and new actions.
 * [denied] holds "<apiCode>:new" / "<apiCode>:view" entries that disable the actions.
 */
@Composable
internal fun SalesOrderCard(
    onNew: (DocType) -> Unit,
    onList: (DocType) -> Unit,
    type: DocType = DocType.SALES_ORDER,
    denied: Set<String> = emptySet(),
) {
    // Creating needs both permissions. With only "<apiCode>:view" denied, both buttons are
    // disabled; with only "<apiCode>:new" denied, List stays enabled.
    val canNew = !denied.contains(type.apiCode + ":new") && !denied.contains(type.apiCode + ":view")
    val canList = !denied.contains(type.apiCode + ":view")
    // Receipts get their own container colour; the same colour is reused for the New button's text
    // and its disabled tint.
    val teal = Color(if (type == DocType.RECEIPT) 0xFF5E35B1 else 0xFF00897B)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = teal, contentColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (type == DocType.RECEIPT) Icons.Filled.Done else Icons.Filled.Edit,
                null,
                Modifier.size(26.dp),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the labels all remaining width, pushing List and New to the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(
                    type.label + (if (type == DocType.RECEIPT) " (OR)" else ""),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    type.subLabel,
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The label colour is set explicitly, so it is dimmed by hand when disabled instead of
            // following the button's disabled colour.
            TextButton(onClick = { onList(type) }, enabled = canList) {
                Text("List", color = if (canList) Color.White else Color.White.copy(alpha = 0.5f))
            }
            // The button inverts the card: a white container with the card colour as text, and
            // translucent variants when disabled.
            Button(
                onClick = { onNew(type) },
                enabled = canNew,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = teal,
                    disabledContainerColor = Color.White.copy(alpha = 0.35f),
                    disabledContentColor = teal.copy(alpha = 0.6f),
                ),
            ) { Text("New") }
        }
    }
}

/**
 * Card for a document type with a new button and a list link.
 * [denied] holds "<apiCode>:new" / "<apiCode>:view" entries that disable the actions.
 */
@Composable
internal fun DocTypeCard(
    type: DocType,
    modifier: Modifier,
    onNew: (DocType) -> Unit,
    onList: (DocType) -> Unit,
    denied: Set<String> = emptySet(),
) {
    // Only CASH_SALE gets the primary colour and cart icon; every other type gets the secondary
    // colour and list icon.
    val isCash = type == DocType.CASH_SALE
    val canList = !denied.contains(type.apiCode + ":view")
    // Deriving canNew from canList gives the same rule as SalesOrderCard: a view denial also
    // blocks New.
    val canNew = canList && !denied.contains(type.apiCode + ":new")
    val container = if (isCash) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = container, contentColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Icon(
                if (isCash) Icons.Filled.ShoppingCart else Icons.AutoMirrored.Filled.List,
                null,
                Modifier.size(28.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(type.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                type.subLabel,
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // New fills the card width above List; both call back with this card's type.
            Button(
                onClick = { onNew(type) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canNew,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = container,
                    disabledContainerColor = Color.White.copy(alpha = 0.35f),
                    disabledContentColor = container.copy(alpha = 0.6f),
                ),
            ) { Text("New") }
            TextButton(onClick = { onList(type) }, modifier = Modifier.fillMaxWidth(), enabled = canList) {
                Text("List", color = if (canList) Color.White else Color.White.copy(alpha = 0.5f))
            }
        }
    }
}
