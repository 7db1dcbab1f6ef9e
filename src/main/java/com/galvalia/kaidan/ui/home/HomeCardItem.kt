/*
 * Renders a home-grid card that summarises local data: customer and item counts from the store,
 * the last master sync time, the licence series when present, the latest sync result, and either a
 * sync button or a spinner. State is read from the view model, the store and the container on each
 * composition. The only action taken is the model.sync() call from the button, which then drives
 * model.syncing and model.syncMsg.
 */
package com.galvalia.kaidan.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.ui.theme.Success
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.tr

internal class HomeCardItem(
    private val model: HomeViewModel,
    private val store: LocalStore,
    private val container: AppContainer,
) {
    @Composable
    internal fun LazyGridItemScope.Item() {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        tr("客户 ${store.customerCount} · 商品 ${store.itemCount}", "${store.customerCount} customers · ${store.itemCount} items"),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A masterSyncedAt of zero or less counts as never synced, so the "never" text
                    // is shown instead of a formatted timestamp.
                    val synced = if (store.masterSyncedAt > 0) Dates.dateTime(store.masterSyncedAt) else tr("未同步", "never")
                    val series = container.license.state.series
                    // The series suffix is appended only when the series has non-whitespace
                    // content; a blank series adds an empty string, leaving just the last-sync
                    // text.
                    Text(
                        tr("上次同步 $synced", "Last sync $synced") +
                            if (series.isNotBlank()) tr(" · 单号系列 $series", " · Series $series") else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // syncMsg is destructured as a success flag and a message. When it is null, no
                    // line is shown; when it is set, the flag picks the Success colour or the
                    // theme's error colour.
                    model.syncMsg?.let { (ok, msg) ->
                        Text(msg, style = MaterialTheme.typography.bodySmall, color = if (ok) Success else MaterialTheme.colorScheme.error)
                    }
                }
                // While syncing, the spinner takes the button's place, so sync cannot be tapped
                // again until model.syncing turns false.
                if (model.syncing) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else TextButton(onClick = { model.sync() }) { Text(tr("同步", "Sync")) }
            }
        }
    }
}
