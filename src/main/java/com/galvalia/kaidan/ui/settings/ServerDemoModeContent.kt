/*
 * Renders the demo-mode row of the server settings: a text column with a title and a hint,
 * followed by a Switch bound both ways to a shared Boolean state that the caller owns.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.galvalia.kaidan.util.tr

internal class ServerDemoModeContent(
    private val demo: MutableState<Boolean>,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all the width the Switch leaves, which keeps the Switch at
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text(tr("演示模式", "Demo Mode"), fontWeight = FontWeight.SemiBold)
                Text(tr("开启：使用内置示例资料，不连接后台", "On: use built-in sample data, no backend"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The callback is remembered with demo as its key, so recomposition reuses it unless
            // another state object is passed in; each toggle writes the new value straight into
            // demo.
            Switch(checked = demo.value, onCheckedChange = remember(demo) { { demo.value = it } })
        }
    }
}
