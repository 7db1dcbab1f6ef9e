/*
 * Shows a home-screen status card built from the upload counts in LocalStore and the upload state
 * in HomeViewModel. Whether any upload has failed sets the card's colors and its fallback hint.
 * The headline joins only the non-zero counts. The right-hand slot shows a spinner while an upload
 * runs, or otherwise a button that calls uploadNow when items are pending.
 */
package com.galvalia.kaidan.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.util.tr

@Composable
internal fun PendingBanner(store: LocalStore, model: HomeViewModel) {
    // Pending items: an amber card; failed items: a red card.
    // The "upload now" button only shows when there's something pending
    // and no upload is running.
    val failed = store.failedCount > 0
    // Colors depend only on failedCount, so a card with both pending and failed items uses the red
    // scheme.
    Card(colors = CardDefaults.cardColors(
        containerColor = Color(if (failed) 0xFFFDECEC else 0xFFFFF4E0),
        contentColor = Color(if (failed) 0xFF8E1B1B else 0xFF7A4500)
    )) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the leftover width, which keeps the spinner or
            // button at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    buildList {
                        // Zero counts add nothing: 3 pending and 1 failed gives "3 waiting to
                        // upload · 1 failed", and with both zero the headline is empty.
                        if (store.pendingCount > 0) add(tr(
                            "${store.pendingCount} 张等待上传",
                            "${store.pendingCount} waiting to upload"
                        ))
                        // Failed uploads are listed separately from pending ones.
                        if (store.failedCount > 0) add(tr(
                            "${store.failedCount} 张上传失败",
                            "${store.failedCount} failed"
                        ))
                    }.joinToString(" · "),
                    fontWeight = FontWeight.SemiBold
                )
                // A non-null uploadMsg replaces both fixed hints.
                Text(
                    model.uploadMsg ?: if (failed) tr(
                        "打开单据查看原因", "Open the document to see why"
                    ) else tr(
                        "有网络时会自动上传", "Will upload automatically when online"
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // While uploading is true the button is hidden, so uploadNow can't be tapped again.
            if (model.uploading) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else if (store.pendingCount > 0) {
                TextButton(onClick = { model.uploadNow() }) {
                    Text(tr("立即上传", "Upload now"), color = Color(0xFFB05A00))
                }
            }
        }
    }
}
