/*
 * Renders the header card of a receipt form: a customer selector row, today's date, a reference
 * field and a remark field. All values live in MutableState holders passed in by the caller, so
 * edits made here are visible to the caller straight away. Tapping the customer row only sets the
 * picking flag to true, and nothing in this file resets it.
 */
package com.galvalia.kaidan.ui.receipt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.tr
import java.time.LocalDate

class ReceiptCardContent(
    private val picking: MutableState<Boolean>,
    private val customer: MutableState<Customer?>,
    private val ref: MutableState<String>,
    private val remark: MutableState<String>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a Column-like
     * scope; it still lays out its own padded Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Read once per composition; when it is null, the row shows the tap prompt in the
            // primary colour instead of the customer.
            val selected = customer.value
            // The whole row is clickable, including the "Change" label, and every tap just writes
            // true to picking.
            Row(
                Modifier.fillMaxWidth().clickable { picking.value = true },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        tr("客户 *", "Customer *"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Shows the name and code on two lines.
                    Text(
                        selected?.let { "${it.name}\n${it.code}" } ?: tr("点此选择客户", "Tap to select customer"),
                        color = if (selected == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(tr("更换", "Change"), color = MaterialTheme.colorScheme.primary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The date is recomputed from LocalDate.now() on each recomposition; readOnly and
                // the empty onValueChange keep it from being edited.
                OutlinedTextField(
                    value = Dates.date(LocalDate.now()),
                    onValueChange = {},
                    modifier = Modifier.weight(1f),
                    readOnly = true,
                    label = { Text(tr("日期", "Date")) },
                )
                OutlinedTextField(
                    value = ref.value,
                    onValueChange = { ref.value = it.take(30) },
                    modifier = Modifier.weight(1f),
                    label = { Text(tr("参考", "Reference")) },
                    singleLine = true,
                )
            }
            OutlinedTextField(
                value = remark.value,
                onValueChange = { remark.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("备注", "Remark")) },
                singleLine = true,
            )
        }

    }
}
