/*
 * Shows one settings row that turns the picture-mode preference in container.prefs on or off. The
 * flag is read from prefs.picMode once, and both the row tap and the switch update local state and
 * prefs together, so the two stay in step.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.util.tr

/**
 * The "图片模式" toggle.
 */
internal class SettingsCardContent(private val container: AppContainer) {
    @Composable
    operator fun invoke(settingsCard: ColumnScope) {
        // remember reads prefs.picMode only on first composition, so later changes to prefs made
        // elsewhere don't show here while the row stays composed.
        var picOn by remember { mutableStateOf(container.prefs.picMode) }
        // A tap anywhere on the row flips the flag: false becomes true, and true is saved to
        // prefs.
        Row(
            Modifier.fillMaxWidth().clickable { picOn = !picOn; container.prefs.picMode = picOn },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the text all width the switch leaves, so long text wraps.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(tr("图片模式","Picture mode"), fontWeight = FontWeight.SemiBold)
                Text(tr("开单时用商品图片选商品（像点餐机），点一下加一件。图片来自 AutoCount 的商品图片 (Stock Item → Image)，按「同步」下载到手机；没有图片的显示名称缩写。",
                        "Choose items from photo tiles when billing (like a kiosk); tap to add one. Photos come from AutoCount (Stock Item → Image) and are downloaded with Sync; items without a photo show their initials."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The switch passes the value it asks for rather than flipping the flag, and that
            // value is saved the same way.
            Switch(picOn, { picOn = it; container.prefs.picMode = it })
        }
    }
}
