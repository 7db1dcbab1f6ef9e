/*
 * The pieces HomeScreen lays out in its grid: header, banners, document-type rows, footer and the
 * recent-document row.
 */
package com.galvalia.kaidan.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.session.Session
import com.galvalia.kaidan.license.LicenseState
import com.galvalia.kaidan.ui.common.ErrorCard
import com.galvalia.kaidan.update.LatestRelease
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr

/** Icon with this string as its tooltip. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun String.toTooltipBox(content: @Composable () -> Unit) {
    // The semantics modifier gives the wrapped content this same string as its content
    // description, so screen readers get the tooltip text without the tooltip being opened.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(this@toTooltipBox) } },
        state = rememberTooltipState(),
        modifier = Modifier.semantics { contentDescription = this@toTooltipBox },
    ) { content() }
}

/** Who is logged in, and where the data comes from. */
@Composable
internal fun SessionHeader(session: Session?, container: AppContainer) {
    Column {
        // With no session, the greeting simply ends after the comma instead of showing a name.
        Text(
            tr("你好，", "Hello, ") + (session?.shownName ?: ""),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
        )
        // In demo mode the account book id is not shown; otherwise it is read from the container's
        // settings.
        Text(
            if (container.isDemo()) tr("演示模式", "Demo mode")
            else tr("账本 ", "Book ") + container.settings.accountBookId,
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Coloured card with a text and one action. */
@Composable
private fun Banner(text: String, action: String, bg: Long, fg: Long, onClick: () -> Unit) {
    // bg and fg are ARGB colours packed into a Long, all opaque here. fg also colours the action
    // text, because the button would otherwise use its own default colour.
    Card(colors = CardDefaults.cardColors(containerColor = Color(bg), contentColor = Color(fg))) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text all the width left after the button, so a long message wraps
            // instead of pushing the action off the card.
            Text(text, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onClick) { Text(action, color = Color(fg)) }
        }
    }
}

/**
 * Uses the same amber pair as the pending-upload card.
 */
@Composable
internal fun LockedBanner(onClick: () -> Unit) =
    Banner(tr("App 已锁定", "The app is locked"), tr("解除锁定", "Unlock"), 0xFFFFF4E0, 0xFF7A4500, onClick)

/**
 * Uses the same red pair as the failed-upload card.
 */
@Composable
internal fun ChangePasswordBanner(onClick: () -> Unit) =
    Banner(tr("请更改默认密码", "Please change your password"), tr("更改", "Change"), 0xFFFDECEC, 0xFF8E1B1B, onClick)

/**
 * lic.daysLeft is inserted as it is, with no check, so 0 shows as 0 days left.
 */
@Composable
internal fun TrialBanner(onLicense: () -> Unit, lic: LicenseState) =
    Banner(tr("试用版，还剩 ${lic.daysLeft} 天", "Trial: ${lic.daysLeft} days left"), tr("授权", "License"), 0xFFD9E4F8, 0xFF123372, onLicense)

@Composable
internal fun UpdateBanner(container: AppContainer, rel: LatestRelease) =
    Banner(tr("有新版本 v${rel.versionName}", "New version v${rel.versionName}"), tr("更新", "Update"), 0xFFE3F2E5, 0xFF1B5E20) {
        // Tapping only sets the updater's dialogVisible flag; nothing else happens here.
        container.updater.dialogVisible = true
    }

/**
 * Built on Banner, but as a blue-grey card whose button opens the dashboard rather than an alert.
 */
@Composable
internal fun AdminDashboardCard(onDashboard: () -> Unit) =
    Banner(tr("销售报表", "Sales dashboard"), tr("打开", "Open"), 0xFFE7EBF2, 0xFF1F4E9C, onDashboard)

/** Cash sale and invoice cards side by side, each when shown on home. */
@Composable
internal fun DocTypeRow(showCash: Boolean, onNew: (DocType) -> Unit, onList: (DocType) -> Unit, vm: HomeViewModel, showInv: Boolean) {
    // With both flags false the row is empty. With only one set, that card takes the full width,
    // since weight divides space only among the cards present.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Both cards receive the same vm.denied value.
        if (showCash) DocTypeCard(DocType.CASH_SALE, Modifier.weight(1f), onNew, onList, vm.denied)
        if (showInv) DocTypeCard(DocType.INVOICE, Modifier.weight(1f), onNew, onList, vm.denied)
    }
}

@Composable
internal fun SalesOrderRow(onNew: (DocType) -> Unit, onList: (DocType) -> Unit, vm: HomeViewModel) =
    SalesOrderCard(onNew, onList, DocType.SALES_ORDER, vm.denied)

/**
 * Receipts use the same card as sales orders, told to act for RECEIPT.
 */
@Composable
internal fun ReceiptRow(onNew: (DocType) -> Unit, onList: (DocType) -> Unit, vm: HomeViewModel) =
    SalesOrderCard(onNew, onList, DocType.RECEIPT, vm.denied)

/** Heading of the recent documents, with a spinner while they load. */
@Composable
internal fun HomeFooter(vm: HomeViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tr("最近单据", "Recent documents"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // The spinner sits at the right end of the heading row and appears only while vm.loading
        // is true.
        if (vm.loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}

@Composable
internal fun ErrorBanner(e: String) = ErrorCard(e)

@Composable
internal fun EmptyRecentDocsMessage() =
    Text(tr("还没有单据", "No documents yet"), color = MaterialTheme.colorScheme.onSurfaceVariant)

/** One recent document; tapping opens it. */
@Composable
internal fun RecentDocRow(doc: SalesDoc, onOpen: (SalesDoc) -> Unit) {
    // The whole card is the tap target, and onOpen receives the same SalesDoc that was drawn.
    Card(Modifier.fillMaxWidth().clickable { onOpen(doc) }) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(doc.docNo, fontWeight = FontWeight.SemiBold)
                Text("${doc.docType.label} · ${doc.customerName}", style = MaterialTheme.typography.bodySmall)
                // The Dates and Money helpers do the date and amount formatting, so format changes
                // belong there.
                Text(Dates.date(doc.docDate), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The total sits outside the weighted column, so it keeps its width and a long
            // customer name wraps instead.
            Text(Money.rm(doc.total), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The four logout pieces carry no behaviour; each is only a translated text for a confirm dialog's
 * title, message and buttons.
 */
@Composable
internal fun LogoutTitle() = Text(tr("确认登出", "Confirm logout"))

@Composable
internal fun LogoutMessage() = Text(tr("确定要登出吗？", "Do you want to log out?"))

@Composable
internal fun ConfirmLogoutLabel() = Text(tr("登出", "Log out"))

@Composable
internal fun CancelLogoutLabel() = Text(tr("取消", "Cancel"))
