/*
 * Renders the serial-number part of the billing settings as a bold heading and one small caption,
 * where the caption's text and colour both follow a shared Boolean state. Because invoke reads
 * serialOk.value during composition, a write to that state elsewhere recomposes the caption.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.galvalia.kaidan.util.tr

internal class BillingSerialNumbersContent(
    private val serialOk: MutableState<Boolean>,
) {
    /**
     * As an operator, invoke lets a caller draw this section by calling the object like a
     * function.
     */
    @Composable operator fun invoke(scope: ColumnScope) {
        Text(tr("序号 (Serial No.)", "Serial numbers"), fontWeight = FontWeight.SemiBold)
        // When serialOk is false, the no-module message shows in onSurfaceVariant; when it is
        // true, the item rules show in Green.
        Text(
            if (!serialOk.value) tr("AutoCount 没有序号功能（或尚未同步）。", "AutoCount has no serial number module (or not synced yet).")
            else tr("按 AutoCount 商品设定：有「Has Serial No.」的商品开单时必须选择 / 扫描序号，而且只能联网保存（不能离线开单）。", "Follows AutoCount: items with \"Has Serial No.\" need their serial numbers picked / scanned, and can only be saved online (no offline billing)."),
            style = MaterialTheme.typography.bodySmall, color = if (serialOk.value) Green else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
