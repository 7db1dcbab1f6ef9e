package com.galvalia.kaidan.ui.print

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.PrintMode
import com.galvalia.kaidan.print.BluetoothPrinter
import com.galvalia.kaidan.print.PdfDoc
import com.galvalia.kaidan.print.PrintHeader
import com.galvalia.kaidan.print.ReceiptRenderer
import com.galvalia.kaidan.print.SystemPrinter
import com.galvalia.kaidan.util.tr
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A [PrintHeader] built from saved settings (company name + header text + footer). */
fun AppPrefs.printHeader() = PrintHeader(companyName, headerLines, footer)

@Composable
fun PrintDialog(
    container: AppContainer,
    doc: SalesDoc,
    onDismiss: () -> Unit,
    onOpenSettings: (() -> Unit)? = null
) {
    val p = container.prefs
    val ctx = LocalContext.current

    // The doc we actually print. Starts as what the caller handed us; an uploaded non-receipt doc
    // that has no e-invoice link yet is refreshed from the repository on open (see the
    // LaunchedEffect below). RECEIPTs skip this refresh.
    val livingDocS = remember { mutableStateOf(doc) }; var livingDoc by livingDocS
    val refreshingEInvS = remember { mutableStateOf(false) }; var refreshingEInv by refreshingEInvS
    // This is keyed on docNo only, so it runs once per document. The refresh result replaces
    // livingDoc only on success; on failure the dialog keeps printing the caller's copy.
    LaunchedEffect(doc.docNo) {
        if (doc.docType != DocType.RECEIPT &&
            doc.isUploaded && doc.docNo.isNotBlank() && doc.docNo != "CS-TEST" &&
            !container.settings.demoMode && doc.einvLink.isBlank()
        ) {
            // This flag drives the progress bar at the top of the card. It is cleared whether the
            // refresh succeeds or fails.
            refreshingEInv = true
            container.repository.refreshEInvoice(doc).onSuccess { livingDoc = it }
            refreshingEInv = false
        }
    }
    // The rest of the screen keys off livingDoc rather than doc, so once a refresh succeeds
    // the dialog recomposes against the fresher copy.
    val effectiveDoc = livingDoc

    val scope = rememberCoroutineScope()
    val header = p.printHeader()
    val design = p.receiptDesign
    // The remember keys use effectiveDoc, and effectiveDoc is the same value as livingDoc, so a
    // successful e-invoice refresh re-renders the preview and the Bluetooth bitmap with the newer
    // doc.
    val bmp = remember(effectiveDoc, p.paperMm, header, design) {
        ReceiptRenderer.render(livingDoc, header, ReceiptRenderer.widthFor(p.paperMm), design)
    }
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val busyTextS = remember { mutableStateOf("") }
    val statusS = remember { mutableStateOf<Pair<Boolean, String>?>(null) }; var status by statusS
    val showBuiltInOptionS = remember { mutableStateOf(false) } // A4: offer fallback on failure
    // Cache the AutoCount PDF so repeated prints don't re-run the render.
    val acPdf = remember { mutableStateOf<File?>(null) }
    // RECEIPTs print/save via a report template fetched from the server's own list.
    // null = not fetched yet (or not a RECEIPT); "" = no usable template (none reported or the
    // fetch failed), so the A4 button falls back to the built-in render.
    var receiptTemplate by remember { mutableStateOf<String?>(null) }

    // "CS-TEST" documents and demo mode are never sent to the server, matching the guard on the
    // e-invoice refresh above.
    val canFetchAc = effectiveDoc.isUploaded && effectiveDoc.docNo.isNotBlank() &&
        effectiveDoc.docNo != "CS-TEST" && !container.settings.demoMode

    // This is keyed on canFetchAc so the template lookup reruns if the doc becomes fetchable, e.g.
    // after the refresh above updates isUploaded.
    LaunchedEffect(doc.docType, canFetchAc) {
        if (doc.docType == DocType.RECEIPT && canFetchAc) {
            container.repository.reportTemplates(doc.docType)
                .onSuccess { available ->
                    // Keep the saved preference if it's still valid, else fall back to the first
                    // template the server itself reported.
                    val saved = p.acTemplate(doc.docType)
                    // A saved template is only honoured if the server still lists it. An empty
                    // server list yields "", which makes printableViaAutocount false for a
                    // RECEIPT.
                    receiptTemplate = if (saved.isNotBlank() && saved in available) saved
                        else (available.firstOrNull() ?: "")
                }
                .onFailure { receiptTemplate = "" } // empty: A4 falls back to the built-in render
        }
    }

    // For a RECEIPT this is false both before the template fetch finishes (null) and after it
    // fails (""), so the A4 button uses the built-in render until a template is known.
    val printableViaAutocount = canFetchAc && when (effectiveDoc.docType) {
        DocType.RECEIPT -> !receiptTemplate.isNullOrBlank() // needs a known template
        else -> true // invoice/quotation use the saved template
    }
    // The template actually sent with a print/save request — doc-type-aware, see above.
    val printTemplate = if (effectiveDoc.docType == DocType.RECEIPT) receiptTemplate.orEmpty()
        else p.acTemplate(effectiveDoc.docType)

    // Sends the rendered receipt to the configured Bluetooth printer and reports the outcome.
    fun sendBt() {
        busy = true
        busyTextS.value = tr("正在打印…", "Printing…")
        status = null
        scope.launch {
            // Any exception from the printer becomes a failure status; when the exception has no
            // message, its class name is shown instead.
            status = try {
                BluetoothPrinter.print(ctx, p.btAddress, bmp)
                true to tr("已发送到 ${p.btName}", "Sent to ${p.btName}")
            } catch (e: Exception) {
                false to (e.message ?: e.javaClass.simpleName)
            }
            busy = false
        }
    }

    // Asks for the Bluetooth permission; the print only runs once it has been granted.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) sendBt()
        else status = false to tr(
            "需要「附近的设备」权限才能使用蓝牙打印机",
            "Nearby devices permission is needed for the Bluetooth printer"
        )
    }

    // Build the Bluetooth button (its label differs when a printer is already configured).
    val btReady = p.btAddress.isNotBlank()
    val bluetoothButton: @Composable (Modifier) -> Unit = { mod ->
        val label = if (btReady) tr("蓝牙打印 · ${p.btName}", "Bluetooth · ${p.btName}")
        else tr("蓝牙打印机（未设置）", "Bluetooth printer (not set)")
        val onClick: () -> Unit = {
            when {
                // With no printer configured, the click only opens settings, and does nothing if
                // no settings callback was given.
                !btReady -> onOpenSettings?.invoke()
                // If the platform reports no permission string to request, the click does nothing.
                !BluetoothPrinter.hasPermission(ctx) ->
                    BluetoothPrinter.permission?.let { permLauncher.launch(it) }
                else -> sendBt()
            }
        }
        if (p.printMode == PrintMode.BLUETOOTH) {
            // The filled style marks whichever output matches the saved print mode; the other gets
            // an outlined button.
            Button(onClick, mod, enabled = !busy) { Text(label) }
        } else {
            OutlinedButton(onClick, mod, enabled = !busy) { Text(label) }
        }
    }

    val builtInA4: () -> Unit = {
        SystemPrinter.print(ctx, livingDoc, header, design.logo)
        onDismiss()
    }
    // "Print": a doc AutoCount can print gets its AutoCount PDF handed to the system print
    // dialog; otherwise the built-in A4 render is used.
    val a4Button: @Composable (Modifier) -> Unit = { mod ->
        val onClick: () -> Unit = if (printableViaAutocount) {
            {
                withPdf(scope, acPdf, busyS, busyTextS, statusS, container, printTemplate, livingDocS, ctx, showBuiltInOptionS) { pdf ->
                    PdfDoc.print(ctx, pdf, "CITSPOS ${livingDoc.docNo}"); onDismiss()
                }
            }
        } else builtInA4
        val label = tr("A4 打印 / PDF", "A4 Print / PDF")
        if (p.printMode == PrintMode.SYSTEM) Button(onClick, mod, enabled = !busy) { Text(label) }
        else OutlinedButton(onClick, mod, enabled = !busy) { Text(label) }
    }

    // Outside taps and back presses are ignored while a print or fetch is running, so the
    // coroutine's state updates are not lost to a closed dialog.
    Dialog(onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            Modifier.padding(16.dp).widthIn(max = 520.dp).fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            PrintDialogColumnContent(
                p, printableViaAutocount, printTemplate, canFetchAc, livingDocS, refreshingEInvS, bmp, statusS, busyS,
                busyTextS, bluetoothButton, a4Button, builtInA4, showBuiltInOptionS, scope, container, ctx, onOpenSettings,
                onDismiss, acPdf,
            )
        }
    }
}

// Runs [then] with the AutoCount PDF, reusing the cached file if it still exists.
internal fun withPdf(
    scope: CoroutineScope, pdf: MutableState<File?>, busy: MutableState<Boolean>, busyText: MutableState<String>,
    status: MutableState<Pair<Boolean, String>?>, container: AppContainer, acTpl: String, doc: MutableState<SalesDoc>,
    context: Context, offerBuiltIn: MutableState<Boolean>, then: (File) -> Unit,
) {
    // A cached PDF is reused only while its file still exists; if it was deleted, the render
    // runs again and replaces the cache. The cache is not keyed by template or by doc, so a
    // later refresh of livingDoc does not invalidate it within this dialog.
    pdf.value?.takeIf { it.exists() }?.let {
        then(it)
        return
    }
    busy.value = true
    busyText.value = tr(
        "正在从 AutoCount 取单据（约 10 秒）…",
        "Getting the printout from AutoCount (about 10 s)…"
    )
    status.value = null
    scope.launch {
        // The request uses livingDoc and the printTemplate captured when withPdf was called,
        // so a refresh that lands mid-request does not change this call.
        container.repository.reportPdf(doc.value, acTpl)
            .onSuccess { bytes ->
                val f = PdfDoc.save(context, doc.value.docNo, bytes)
                pdf.value = f
                busy.value = false
                then(f)
            }
            .onFailure { e ->
                busy.value = false
                // After an AutoCount failure, an extra button offers the built-in A4 render as
                // a fallback.
                offerBuiltIn.value = true
                status.value = false to (e.message ?: e.javaClass.simpleName)
            }
    }
}
