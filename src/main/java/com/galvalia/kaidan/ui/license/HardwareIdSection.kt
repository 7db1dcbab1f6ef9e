/*
 * Renders the license screen's hardware ID row: a label, the device ID shown either raw or through
 * maskHardwareId, a Show/Hide toggle, a Copy button, and then a one-device notice. The caller owns
 * showHw and copied, and both buttons write back into them so the labels recompose.
 */
package com.galvalia.kaidan.ui.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.galvalia.kaidan.license.LicenseManager
import com.galvalia.kaidan.license.maskHardwareId
import com.galvalia.kaidan.util.tr

/** Hardware ID 行：可切换掩码显示，可复制到剪贴板。 */
@Composable
internal fun ColumnScope.HardwareIdSection(
    showHw: MutableState<Boolean>,
    clipboard: ClipboardManager,
    licenseManager: LicenseManager,
    copied: MutableState<Boolean>,
) {
    // The Column takes weight 1f, so the label and ID fill the remaining width while both buttons
    // keep their natural size on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Hardware ID", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Reads deviceId on every recomposition; showHw only chooses between the raw value and
            // its masked form.
            Text(
                if (showHw.value) licenseManager.deviceId else maskHardwareId(licenseManager.deviceId),
                fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold
            )
        }
        TextButton(onClick = { showHw.value = !showHw.value }) { Text(if (showHw.value) tr("隐藏", "Hide") else tr("显示", "Show")) }
        // Copies the unmasked deviceId even while the display is masked, then sets copied to true;
        // nothing here sets it back to false.
        TextButton(onClick = { clipboard.setText(AnnotatedString(licenseManager.deviceId)); copied.value = true }) { Text(if (copied.value) tr("已复制", "Copied") else tr("复制", "Copy")) }
    }
    Text(
        tr("一个授权只能用在一台设备上。", "One license works on one device only."),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
