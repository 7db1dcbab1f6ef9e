/*
 * Renders the tax-code part of the billing settings as a bold heading and a caption. The caption
 * is either a not-synced prompt or a fixed sentence with the text of a shared String state
 * appended to it.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.galvalia.kaidan.util.tr

internal class BillingTaxCodesContent(
    private val taxInfo: MutableState<String>,
) {
    @Composable operator fun invoke(scope: ColumnScope) {
        Text(tr("税码", "Tax codes"), fontWeight = FontWeight.SemiBold)
        // The state is read once, so the blank check and the appended text use the same value; an
        // empty or whitespace-only string gives the prompt.
        val info = taxInfo.value
        Text(
            if (info.isBlank()) tr("尚未同步 AutoCount 税码（首页点「同步」）。", "AutoCount tax codes not synced yet (tap Sync on the home screen).")
            else tr("税按 AutoCount 商品设定的税码计算（开单时不能更改）。销售税码：", "Tax follows each item's tax code in AutoCount (not changed while billing). Sales tax codes: ") + info,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
