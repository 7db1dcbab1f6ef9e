/*
 * Draws one receipt allocation row with a checkbox, the document's details and, once ticked, an
 * editable amount field. The row holds no state of its own. Each edit copies the Row and writes it
 * back into the shared rows list at index i. The caller must therefore pass the i where this row
 * sits, or edits would land on another row.
 */
package com.galvalia.kaidan.ui.receipt

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr

@Composable
internal fun ReceiptRowContent(

    row: Row, i: Int,

    rows: androidx.compose.runtime.snapshots.SnapshotStateList<Row>,

) {

    Row(

        Modifier.padding(start = 4.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),

        verticalAlignment = Alignment.CenterVertically,

    ) {

        // Commas from Money.format are stripped so the auto-filled text already fits the amount
        // field's filter.
        Checkbox(

            checked = row.checked,

            onCheckedChange = { v ->

                rows[i] = row.copy(

                    checked = v,

                    // auto-fill the full outstanding when ticked with no amount entered

                    amount = if (v && row.amount.isBlank()) Money.format(row.k.outstanding).replace(",", "")

                             else row.amount)

            })

        Column(Modifier.weight(1f)) {

            // Only docType exactly "RD" gets the " · DN" suffix after the number.
            Text("${row.k.docNo}${if (row.k.docType == "RD") " · DN" else ""}",

                fontWeight = FontWeight.SemiBold)

            Text("${Dates.date(row.k.docDate)}  ·  ${tr("总额 ", "Total ")}${Money.format(row.k.total)}",

                style = MaterialTheme.typography.bodySmall,

                color = MaterialTheme.colorScheme.onSurfaceVariant)

            Text(tr("未付 ", "Balance ") + Money.rm(row.k.outstanding),

                style = MaterialTheme.typography.bodySmall,

                fontWeight = FontWeight.SemiBold)

        }

        // Unticking hides the field but keeps the typed amount, so ticking again shows that old
        // value and skips the auto-fill.
        if (row.checked) {

            // Input keeps only digits and dots, then is cut to 12 characters; for example
            // "1,2a3.5" becomes "123.5".
            OutlinedTextField(

                value = row.amount,

                onValueChange = { v ->

                    rows[i] = row.copy(amount = v.filter { it.isDigit() || it == '.' }.take(12))

                },

                label = { Text("RM") },

                singleLine = true, modifier = Modifier.width(120.dp),

                textStyle = MaterialTheme.typography.bodyLarge.copy(textAlign = TextAlign.End),

                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),

            )

        }

    }

}
