/*
 * Builds the settings section that picks which document types show on the home screen: a heading,
 * a hint, then one switch row per document type. Each switch reads and writes that type's flag in
 * container.prefs directly, with no local state. A switch is disabled while its type is the only
 * one still shown, so this screen cannot switch every type off.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.util.tr

/* 主页显示开关 */
@Composable
fun ColumnScope.HomeScreenToggles(container: AppContainer) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = tr("主页显示", "Home screen"), fontWeight = FontWeight.SemiBold)
        Text(
            text = tr(
                "关掉的单据类型不在主页出现。",
                "Document types switched off are not shown on the home screen."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        val p = container.prefs
        // Rows follow DocType.entries order, and the visible count is taken again for each row:
        // with types A, B and C where only A is on, A's switch is disabled while B and C stay
        // enabled.
        DocType.entries.forEach { t ->
            val on = p.showOnHome(t)
            // The last visible type cannot be switched off
            val last = on && DocType.entries.count { p.showOnHome(it) } == 1
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight of 1f gives the label all remaining width, which pushes the switch to
                // the right edge.
                Text(t.label + "  " + t.subLabel, Modifier.weight(1f))
                Switch(
                    checked = on,
                    onCheckedChange = { v -> p.setShowOnHome(t, v) },
                    enabled = !last
                )
            }
        }
    }
}
