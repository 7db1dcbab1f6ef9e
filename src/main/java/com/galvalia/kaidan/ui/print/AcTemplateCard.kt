/*
 * Lets the user pick, for each document type, which AutoCount report template A4 printing and PDF
 * use. Stored names are read from prefs into a state map, and each type gets one row. Pressing
 * Change on a row fetches that type's templates in a coroutine. The fetch either shows an error
 * line or opens a dialog of radio rows. Tapping a row in the dialog writes the name to prefs and
 * to the map, then closes the dialog.
 */
package com.galvalia.kaidan.ui.print

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.launch

@Composable
fun AcTemplateCard(container: AppContainer) {
    // Tied to this composition, so a fetch still running is cancelled when the card leaves the
    // screen.
    val scope = rememberCoroutineScope()
    val p = container.prefs

    // Per-type currently-selected template name ("" = the app's own layout).
    val selected = remember {
        // Seeded once, on first composition, because remember has no key; prefs changed elsewhere
        // later are not reflected until the card is recreated.
        mutableStateMapOf<DocType, String>().apply {
            DocType.entries.forEach { put(it, p.acTemplate(it)) }
        }
    }
    // Holds the type whose fetch is in flight; null means idle.
    var loading by remember { mutableStateOf<DocType?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Which type, if any, has its template-list picker open.
    var picking by remember { mutableStateOf<Pair<DocType, List<String>>?>(null) }

    // Clears any earlier error first. An empty list becomes an error message, with a longer
    // explanation for RECEIPT. A non-empty list opens the picker. A failure shows the exception
    // message, or its class name when the message is null. loading is reset after whichever branch
    // ran.
    fun load(type: DocType) {
        loading = type
        error = null
        scope.launch {
            container.repository.reportTemplates(type)
                .onSuccess { templates ->
                    if (templates.isEmpty()) {
                        error = if (type == DocType.RECEIPT)
                            tr(
                                "AutoCount 目前只提供收款列表 (Listing)，没有收据的单据格式；收据的 A4 / PDF 会用 App 自带的收据格式。",
                                "AutoCount only offers payment listings, no receipt printout template; receipt A4 / PDF uses the app's own receipt layout.",
                            )
                        else tr("AutoCount 没有可用的格式", "AutoCount returned no templates")
                    } else {
                        // The type travels with the list so the dialog knows which map key and
                        // pref to write.
                        picking = type to templates
                    }
                }
                .onFailure { error = it.message ?: it.javaClass.simpleName }
            loading = null
        }
    }

    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(tr("A4 / PDF：AutoCount 单据格式", "A4 / PDF: AutoCount printout"), fontWeight = FontWeight.SemiBold)
            Text(
                tr(
                    "A4 打印和 PDF 用 AutoCount 的报表格式（和在 AutoCount 里打印一样）。这里选默认格式。要印 e-Invoice QR，请选名字有「Malaysia e-Invoice」的格式。",
                    "A4 printing and PDF use the AutoCount report template (the same as printing in AutoCount). Choose the default template here. For the e-Invoice QR code, choose a template named \"Malaysia e-Invoice\".",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Dividers go only between rows, so three types give two dividers.
            DocType.entries.forEachIndexed { i, type ->
                if (i > 0) HorizontalDivider()
                TemplateRow(
                    label = type.label,
                    value = selected[type].orEmpty().ifBlank { tr("App 自带格式", "App's own layout") },
                    loading = loading == type,
                    enabled = loading == null,
                    onChange = { load(type) },
                )
            }

            // The message stays visible until the next load clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // Dismissing the dialog, or pressing Close, leaves the selection unchanged.
    picking?.let { (type, templates) ->
        AlertDialog(
            onDismissRequest = { picking = null },
            confirmButton = { TextButton({ picking = null }) { Text(tr("关闭", "Close")) } },
            title = { Text(tr("${type.label} A4 格式", "${type.label} A4 template")) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Read when the dialog content composes; it only decides which radio appears
                    // checked.
                    val current = selected[type].orEmpty()
                    templates.forEach { name ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // There is no confirm step: the choice is persisted and shown as
                                // soon as a row is tapped.
                                p.setAcTemplate(type, name)
                                selected[type] = name
                                picking = null
                            }.padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With a null onClick the radio itself is inert, and the whole row's
                            // clickable handles the tap.
                            RadioButton(selected = (name == current), onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(name)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows one type's label and current template on the left. The right side holds a Change button,
 * which becomes a small spinner while that type is loading.
 */
@Composable
private fun TemplateRow(
    label: String,
    value: String,
    loading: Boolean,
    enabled: Boolean,
    onChange: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight takes the leftover width, pushing the button to the row's end.
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(value, fontWeight = FontWeight.SemiBold)
        }
        // The spinner replaces the button, so the loading row cannot start a second fetch even
        // before enabled updates.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            OutlinedButton(onClick = onChange, enabled = enabled) { Text(tr("更改", "Change")) }
        }
    }
}
