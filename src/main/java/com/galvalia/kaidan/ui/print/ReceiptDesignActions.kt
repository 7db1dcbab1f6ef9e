/*
 * Builds the export, import and reset controls for the receipt design screen. Each button only
 * reacts to a click: export saves the current edits and then opens the exporter launcher, import
 * opens the importer launcher, and reset sets a flag. Reading or writing the file happens in
 * whatever result callbacks own the two launchers. The company, header, footer and design states
 * are shared with the rest of the screen.
 */
package com.galvalia.kaidan.ui.print

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.R
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.print.ReceiptDesign
import com.galvalia.kaidan.util.tr

@Composable
fun ReceiptDesignActions(
    prefs: AppPrefs,
    company: MutableState<String>,
    header: MutableState<String>,
    footer: MutableState<String>,
    exporter: ManagedActivityResultLauncher<String, Uri?>,
    importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    d: MutableState<ReceiptDesign>,
    confirmReset: MutableState<Boolean>
) {
    // Explanatory note shown above the buttons, passed to tr as a Chinese string followed by an
    // English one.
    Text(
        tr(
            "备份成文件（含公司名称、地址、底部文字和设计），在其它手机按「导入」就能用同样的格式。",
            "Save the design (with company name, address and footer) to a file. Import it on other phones to print the same way."
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Export first saves the design, company, header and footer through saveReceiptDesign, and
        // only then opens the picker with a suggested JSON file name.
        OutlinedButton(
            onClick = {
                saveReceiptDesign(prefs, d, company, header, footer)
                exporter.launch("citspos-receipt-design.json")
            },
            modifier = Modifier.weight(1f)
        ) {
            Text(stringResource(R.string.receipt_design_export))
        }
        OutlinedButton(
            onClick = {
                importer.launch(arrayOf("application/json", "text/plain", "application/octet-stream", "*/*"))
            },
            modifier = Modifier.weight(1f)
        ) {
            Text(stringResource(R.string.receipt_design_import))
        }
    }
    // Reset changes no design or text state here. It only sets confirmReset to true, and the code
    // that reads that flag does the rest.
    TextButton(
        onClick = { confirmReset.value = true }
    ) {
        Text(stringResource(R.string.receipt_design_reset))
    }
}
