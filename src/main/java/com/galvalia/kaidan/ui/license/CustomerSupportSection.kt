/*
 * Renders a support contact block: a heading, phone and email lines, then a row of three buttons
 * that each build a URI string from SupportInfo and pass it to openLink. The WhatsApp and email
 * buttons read lm.deviceId at click time and pass it through maskHardwareId before URI-encoding it
 * into the message.
 */
package com.galvalia.kaidan.ui.license

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.license.LicenseManager
import com.galvalia.kaidan.license.SupportInfo
import com.galvalia.kaidan.license.maskHardwareId
import com.galvalia.kaidan.util.tr

/**
 * Support panel body, placed in a Column content block. Every contact action goes through
 * openLink, whose Result lets the caller handle a link no app can open.
 */
@Composable
internal fun ColumnScope.CustomerSupportSection(
    sp: SupportInfo,
    openLink: (String) -> Result<Unit>,
    lm: LicenseManager
) {
        Text(text = tr("客服支援", "Customer support"), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        Text(text = tr("电话 / WhatsApp：", "Tel / WhatsApp: ") + sp.phone, style = MaterialTheme.typography.bodyMedium)
        Text(text = "Email: ${sp.email}", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The tel URI keeps only digits and '+', so spaces, dashes and brackets in sp.phone
            // are dropped; for example, "+1 (23) 45-6" becomes "tel:+123456".
            OutlinedButton (onClick = { openLink("tel:${sp.phone.filter { it.isDigit() || it == '+' }}") }) {
                Text(tr("致电", "Call"))
            }
            // A blank whatsapp field falls back to a base built from the phone's digits alone,
            // without '+'; otherwise sp.whatsapp is the base, and the encoded text is appended as
            // its query.
            OutlinedButton (onClick = {
                val base = if (sp.whatsapp.isBlank()) "https://wa.me/6${sp.phone.filter { it.isDigit() }}" else sp.whatsapp
                val text = Uri.encode("CITSPOS Hardware ID: ${maskHardwareId(lm.deviceId)}\n")
                openLink("$base?text=$text")
            }) { Text("WhatsApp") }
            // Subject and body are encoded separately, so spaces and newlines become percent
            // escapes inside the mailto query.
            OutlinedButton (onClick = {
                val subject = Uri.encode("CITSPOS support")
                val mail = Uri.encode("Hardware ID: ${maskHardwareId(lm.deviceId)}\n\n")
                openLink("mailto:${sp.email}?subject=$subject&body=$mail")
            }) { Text("Email") }
        }

}
