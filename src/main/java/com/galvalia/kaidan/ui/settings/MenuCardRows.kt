/*
 * Builds the entry rows on the settings home page, each with a title and a one-line status
 * subtitle, and each click passes its SettingsPage to onOpen. The server row appears only when
 * admin is true, and the license and update rows always follow it.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.settings.ServerSettings
import com.galvalia.kaidan.license.LicStatus
import com.galvalia.kaidan.license.LicenseState
import com.galvalia.kaidan.util.tr

/**
 * 设置主页的入口行：服务器连接（仅管理员）、授权、在线升级。
 * 其中仅“服务器连接”仅管理员可见。
 */
@Composable
fun ColumnScope.MenuCardRows(
    admin: Boolean,
    settings: ServerSettings,
    onOpen: (SettingsPage) -> Unit,
    state: LicenseState,
    container: AppContainer,
) {
    if (admin) {
        MenuRow(
            title = tr("服务器连接", "Server Connection"),
            subtitle = when {
                // Demo mode is checked first, so it shows "Demo mode" even when host and account
                // book id are set.
                settings.demoMode -> tr("演示模式", "Demo mode")
                settings.isConfigured -> "${settings.host} · ${settings.accountBookId}"
                else -> tr("尚未设置", "Not set up")
            },
            onClick = { onOpen(SettingsPage.SERVER) }
        )
    }
    // The subtitle's when has no else branch, so every LicStatus value needs its own branch here.
    MenuRow(
        title = tr("授权", "License"),
        subtitle = when (state.status) {
            // The licensee is added only when it is not blank, so a blank licensee leaves just
            // "Full version".
            LicStatus.FULL -> tr("正式版", "Full version") + if (state.licensee.isNotBlank()) " · ${state.licensee}" else ""
            LicStatus.TRIAL -> tr("试用版 · 剩余 ${state.daysLeft} 天", "Trial · ${state.daysLeft} day(s) left")
            LicStatus.EXPIRED -> tr("试用期已结束", "Trial ended")
            LicStatus.REVOKED -> tr("已停用", "Blocked")
        },
        onClick = { onOpen(SettingsPage.LICENSE) }
    )
    MenuRow(
        title = tr("在线升级", "App Update"),
        subtitle = tr(
            "当前版本 v${container.updater.currentName}",
            "Current version v${container.updater.currentName}"
        ),
        onClick = { onOpen(SettingsPage.UPDATE) }
    )
}
