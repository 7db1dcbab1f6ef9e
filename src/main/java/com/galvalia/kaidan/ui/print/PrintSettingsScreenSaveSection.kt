/*
 * Lays out the save block of the print settings: the company name as a heading, a note on what the
 * settings cover, and a save button. The button passes the prefs and the mode, paper and Bluetooth
 * states to printSettingsSave, then sets designing to true.
 */
package com.galvalia.kaidan.ui.print

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.PrintMode
import com.galvalia.kaidan.util.tr

// 保存
@Composable
internal fun PrintSettingsScreenSaveSection(
    p: AppPrefs,
    mode: MutableState<PrintMode>,
    paper: MutableState<Int>,
    btAddr: MutableState<String>,
    btName: MutableState<String>,
    designing: MutableState<Boolean>,
) {
    // ifBlank shows the placeholder when the company name is empty or only whitespace.
    Text(p.companyName.ifBlank { tr("（未填公司名称）", "(no company name yet)") }, fontWeight = FontWeight.SemiBold)
    Text(tr("Logo、公司名称 / 地址字体、要打印的内容、底部文字。可备份给其它手机使用。", "Logo, company name / address fonts, what to print, footer. Can be backed up for other phones."), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Saving runs first, so designing becomes true only after printSettingsSave returns.
    OutlinedButton(onClick = { printSettingsSave(p, mode, paper, btAddr, btName); designing.value = true }) { Text(tr("🖨 保存并进入收据排版预览", "🖨 Save and preview the receipt layout")) }
}
