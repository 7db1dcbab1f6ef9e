/*
 * Renders the editable header fields of a document in a padded column: a customer picker, a date
 * picker with a short reference field beside it, and a multi-line remark field. Text fields read
 * from and write directly to properties of DocEditViewModel. Picker taps are passed to the
 * caller's callbacks, so this code only displays the current selection. Every label goes through
 * tr with a Chinese and an English text.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.util.Dates
import com.galvalia.kaidan.util.tr

@Composable
internal fun ColumnScope.EditContentCardBody(
    type: DocType,
    model: DocEditViewModel,
    onPickCustomer: () -> Unit,
    onPickDate: () -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The label gets a trailing asterisk only when type.requiresCustomer is true. With no
        // customer selected, the value is null. Otherwise the customer's name and code are joined
        // on two lines.
        PickerField(
            label = tr(if (type.requiresCustomer) "客户 *" else "客户", if (type.requiresCustomer) "Customer *" else "Customer"),
            value = model.customer?.let { "${it.name}\n${it.code}" },
            placeholder = tr("点击选择客户", "Tap to select customer"),
            leading = { Icon(Icons.Filled.Person, contentDescription = null) },
            onClick = onPickCustomer
        )
        // Each child has weight(1f), so the date and reference fields split the row width equally.
        // Bottom alignment lines up their lower edges even if their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            PickerField(
                label = tr("日期", "Date"),
                value = Dates.date(model.date),
                placeholder = "",
                leading = { Icon(Icons.Filled.CalendarMonth, contentDescription = null) },
                onClick = onPickDate,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = model.ref,
                onValueChange = { model.ref = it.take(30) },
                label = { Text(tr("单号（可空）", "Ref")) },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
        OutlinedTextField(
            value = model.remark,
            onValueChange = { model.remark = it.take(200) },
            label = { Text(tr("备注", "Remark")) },
            maxLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
