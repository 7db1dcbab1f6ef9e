/*
 * Shows a settings card where the user picks this phone's sales location and a sales agent for
 * each login ID, using lists loaded from the repository. The local state `loc` and `agentMap`
 * start from `prefs`. Each pick writes to `prefs` and to that state, so the card updates without
 * re-reading `prefs`. `pickLoc` and `pickAgentFor` decide which `Picker` dialog is shown. `Picker`
 * adds a blank-code entry at the top that stands for "no choice".
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.CodeName
import com.galvalia.kaidan.util.tr

/**
 * 本机店面 Location + 每个登录 ID 的业务员 Sales Agent（登录ID→Agent代码），
 * 都从 AutoCount 主数据里挑选。
 */
@Composable
fun StoreAgentSettings(container: AppContainer) {
    val prefs = container.prefs
    // Both lists stay empty until the `LaunchedEffect` fills them. Until then, the location name
    // suffix is empty and a picker shows only its "none" row plus the not-synced hint.
    var locations by remember { mutableStateOf<List<CodeName>>(emptyList()) }
    var agents by remember { mutableStateOf<List<CodeName>>(emptyList()) }
    // Read from `prefs` only on first composition. After that, only the location `onPick` keeps
    // this and `prefs` in step.
    var loc by remember { mutableStateOf(prefs.salesLocation) }
    var agentMap by remember {
        // A snapshot keyed by user ID. A user added after this runs has no entry, and their row
        // and picker fall back to "" through the elvis operator.
        mutableStateOf(container.users.users.associate { it.id to prefs.agentFor(it.id) })
    }
    var pickLoc by remember { mutableStateOf(false) }
    // Null means no agent dialog is open. Otherwise it holds the user ID whose agent is being
    // chosen.
    var pickAgentFor by remember { mutableStateOf<String?>(null) }

    // The `Unit` key runs this once when the card enters composition. Locations are fetched first,
    // then agents, one after the other.
    LaunchedEffect(Unit) {
        locations = container.repository.locations()
        agents = container.repository.agents()
    }

    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // —— Store Location ——
            Text(tr("本机店面 (Sales Location)", "This phone's store (Sales Location)"), fontWeight = FontWeight.SemiBold)
            Text(
                tr("这台手机开的单写进这个 Location：库存从这里扣，报表可按店面看。",
                    "Documents from this phone use this Location: stock leaves from it, and the Dashboard can show this store."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The code match ignores case, so `loc` "hq" matches code "HQ" named "Head Office"
                // and shows "hq · Head Office". `takeIf` drops the suffix when the name is blank,
                // or when `loc` is blank and would otherwise match a blank-coded entry.
                val curName = locations.firstOrNull { it.code.equals(loc, ignoreCase = true) }?.name?.takeIf { it.isNotBlank() && loc.isNotBlank() }?.let { " · $it" } ?: ""
                Text(
                    (loc.ifBlank { tr("（AutoCount 默认）", "(AutoCount default)") }) + curName,
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                OutlinedButton(onClick = { pickLoc = true }) { Text(tr("选择", "Choose")) }
            }

            HorizontalDivider(Modifier.padding(vertical = 6.dp))

            // —— Sales Agent per user ——
            Text(tr("业务员 (Sales Agent)", "Sales Agent per login ID"), fontWeight = FontWeight.SemiBold)
            Text(
                tr("每个登录 ID 开的单写进对应的 Sales Agent；没设定 = 用客户在 AutoCount 的 Agent。",
                    "Documents by each login ID get its Sales Agent; not set = the customer's agent in AutoCount."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Rows come from the live users list, not from `agentMap`'s keys.
            container.users.users.forEach { u ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(u.id, fontWeight = FontWeight.SemiBold)
                        Text(
                            (agentMap[u.id] ?: "").ifBlank { tr("（客户的 Agent）", "(customer's agent)") },
                            style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { pickAgentFor = u.id }) { Text(tr("选择", "Choose")) }
                }
            }
        }
    }

    // `onPick` saves to `prefs`, updates `loc` so the row redraws, and closes the dialog. Picking
    // the "none" row stores a blank code.
    if (pickLoc) {
        Picker(
            title = tr("本机店面", "This phone's store"),
            none = tr("（AutoCount 默认）", "(AutoCount default)"),
            list = locations, current = loc,
            onDismiss = { pickLoc = false },
            onPick = { code -> loc = code; prefs.salesLocation = code; pickLoc = false })
    }
    // `agentMap` is replaced with a new map rather than changed in place, so the state change is
    // seen and the user's row recomposes. A blank code from the "none" row is stored for that
    // user.
    pickAgentFor?.let { uid ->
        Picker(
            title = tr("${uid} 的 Sales Agent", "Sales Agent for ${uid}"),
            none = tr("（客户的 Agent）", "(customer's agent)"),
            list = agents, current = agentMap[uid] ?: "",
            onDismiss = { pickAgentFor = null },
            onPick = { code -> prefs.setAgent(uid, code); agentMap = agentMap + (uid to code); pickAgentFor = null })
    }
}

/**
 * Tapping a row only calls `onPick`. The dialog stays open until the caller clears its flag. The
 * Close button and dismissing both just call `onDismiss`.
 */
@Composable
private fun Picker(
    title: String, none: String, list: List<CodeName>, current: String,
    onDismiss: () -> Unit, onPick: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("关闭", "Close")) } },
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                (listOf(CodeName("", none)) + list).forEach { c ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onPick(c.code) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With `onClick` null, taps go to the row's `clickable`. A blank `current`
                        // selects the "none" row.
                        RadioButton(selected = c.code.equals(current, ignoreCase = true), onClick = null)
                        Spacer(Modifier.width(8.dp))
                        // A blank-code entry shows only its name. Others show the code, two
                        // spaces, then the trimmed name.
                        Text(
                            if (c.code.isBlank()) c.name else "${c.code}  ${c.name.trim()}",
                            modifier = Modifier.padding(vertical = 8.dp))
                    }
                }
                // When the list is empty, this hint appears under the "none" row, which is still
                // there to pick.
                if (list.isEmpty()) Text(
                    tr("AutoCount 没有资料（或还没同步）", "Nothing in AutoCount (or not synced yet)"),
                    style = MaterialTheme.typography.bodySmall)
            }
        })
}
