/*
 * Renders the customer-support part of a settings card: a heading, phone and email lines from
 * SupportInfo, two buttons and a version footer read from the container's updater. Each button
 * passes the same Context and SupportInfo to a private helper. The helper builds a VIEW intent and
 * starts an activity, so a tap leaves the screen and returns nothing to the composable.
 */
package com.galvalia.kaidan.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.license.SupportInfo
import com.galvalia.kaidan.util.tr

/**
 * Declared on ColumnScope, so it can only be called inside a column; it adds its own padded inner
 * Column with 6 dp between rows.
 */
@Composable
internal fun ColumnScope.SettingsMenuCardContent(
    support: SupportInfo,
    container: AppContainer,
    context: Context
) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = tr("客服支援", "Customer support"),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "${tr("电话 / WhatsApp：", "Tel / WhatsApp: ")}${support.phone}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = "Email: ${support.email}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
            OutlinedButton(
                onClick = { openWhatsApp(context, support) }
            ) {
                Text(text = "WhatsApp")
            }
                        OutlinedButton(
                            onClick = { openMail(context, support) }
                        ) {
                            Text(text = "Email")
            }
        }
                    // The version text is read from updater.currentName whenever this recomposes.
                    Text(
                        text = "AcmePOS v${container.updater.currentName} · © Acme Retail Systems",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
        }
}

    /**
     * A preset WhatsApp link is used as is; only a blank one falls back to a link built from the
     * phone.
     */
    private  fun openWhatsApp(context: Context, support: SupportInfo) {
    // runCatching swallows any exception from parsing or starting the activity, so a tap with no
    // handling app does nothing visible.
    runCatching {
        // 没有 WhatsApp 链接时，用电话号码的数字拼出 wa.me 链接（前面补 6）
        val link = support.whatsapp.ifBlank {
            // Every non-digit is dropped, so a phone of "01-23 4" gives "01234" and a link ending
            // "601234"; an empty phone leaves only the prefix.
            val digits = support.phone.filter { ch -> ch.isDigit() }
            "https://wa.me/6${digits}"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        context.startActivity(intent)
    }
}

    private  fun openMail(context: Context, support: SupportInfo) {
    runCatching {
        // The email follows the mailto scheme unchanged, and failures are swallowed as in
        // openWhatsApp.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:${support.email}"))
        context.startActivity(intent)
    }
}
