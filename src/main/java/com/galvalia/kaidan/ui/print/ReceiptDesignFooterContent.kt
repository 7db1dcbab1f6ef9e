/*
 * Edits the receipt footer. The footer text is held in its own string state, while its size, bold
 * and alignment are fields of the shared ReceiptDesign state.
 */
package com.galvalia.kaidan.ui.print

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.galvalia.kaidan.R
import com.galvalia.kaidan.print.ReceiptDesign

@Composable
fun ReceiptDesignFooterContent(footer: MutableState<String>, d: MutableState<ReceiptDesign>) {
    // The field shows two to four lines, and each keystroke is written straight into footer.
    OutlinedTextField(
        value = footer.value,
        onValueChange = { footer.value = it },
        label = {
            Text(stringResource(R.string.receipt_design_footer))
        },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
        maxLines = 4
    )
    // Each callback replaces d.value with a copy that changes one footer field, so every other
    // design field is kept and the state holds a new object.
    FontRow(
        size = d.value.footerSize,
        bold = d.value.footerBold,
        align = d.value.footerAlign,
        onSize = { d.value = d.value.copy(footerSize = it) },
        onBold = { d.value = d.value.copy(footerBold = it) },
        onAlign = { d.value = d.value.copy(footerAlign = it) }
    )
}
