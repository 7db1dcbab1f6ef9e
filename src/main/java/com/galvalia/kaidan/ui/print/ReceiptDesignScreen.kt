/*
 * Lets the user edit how receipts are printed and shows a live preview. It keeps working copies of
 * the ReceiptDesign, company name, header lines, footer and preview paper width, and redraws a
 * fixed sample cash sale into a bitmap whenever any of them changes. Three activity-result
 * launchers feed the same state: export writes the current set as UTF-8 JSON, the logo picker
 * stores an encoded image in the design, and import parses a file and holds it until a dialog
 * confirms it. The section composables receive the raw MutableState holders so they edit the very
 * state the preview reads. Nothing reaches AppPrefs until save(), a confirmed import, or whatever
 * the actions section does with the prefs it is given.
 */
package com.galvalia.kaidan.ui.print

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocLine
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.print.LogoImage
import com.galvalia.kaidan.print.PrintHeader
import com.galvalia.kaidan.print.ReceiptDesign
import com.galvalia.kaidan.print.ReceiptDesignFile
import com.galvalia.kaidan.print.ReceiptRenderer
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.ui.theme.Success
import com.galvalia.kaidan.util.tr

@Composable
fun ReceiptDesignScreen(container: AppContainer, onBack: () -> Unit) {
  val p = container.prefs
  val ctx = LocalContext.current
  // 编辑副本，保存时写回 prefs；纸宽 58/80 只用于预览，不保存。
  val dS = remember { mutableStateOf(p.receiptDesign) }; var d by dS
  val nameS = rememberSaveable { mutableStateOf(p.companyName) }; var name by nameS
  val addrS = rememberSaveable { mutableStateOf(p.headerLines) }; var addr by addrS
  val footerS = rememberSaveable { mutableStateOf(p.footer) }; var footer by footerS
  var paperMm by rememberSaveable { mutableStateOf(p.paperMm) }
  // The Boolean picks the colour (Success or error) and the String is the text; null shows no
  // message, and a message stays until the next one replaces it.
  var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  // 导入前先记住文件内容，等用户在对话框里确认。
  var pendingImport by remember { mutableStateOf<ReceiptDesignFile?>(null) }
  // The holder goes to ReceiptDesignActions, and the reset dialog at the end of this function
  // shows while it is true.
  val confirmResetS = remember { mutableStateOf(false) }; var confirmReset by confirmResetS

  // 预览用一张样例单据。
  val sample = remember {
    // The sample is built once per composition lifetime, so its date is the day the screen opened.
    // Its totals are literals, not computed: 2 × 12.5 = 25 taxed at 6% gives the 1.5 tax, subtotal
    // 52, total 53.5, paid in cash. The e-invoice status, id and link are set so the renderer has
    // them to draw.
    sampleDoc().copy(
      einvStatus = "Valid",
      einvUuid = "SAMPLE0UUID0E1NV0ICE",
      einvLink = "https://myinvois.hasil.gov.my/SAMPLE0UUID0E1NV0ICE/share/SAMPLE",
    )
  }
  // Rendering is keyed only on the five edited values; the sample never changes. Because every
  // edit replaces d with a new copy, any design change alters the key and redraws the bitmap at
  // the pixel width ReceiptRenderer.widthFor gives for the chosen paper.
  val bmp = remember(d, name, addr, footer, paperMm) {
    ReceiptRenderer.render(
      sample,
      PrintHeader(company = name, lines = addr, footer = footer),
      ReceiptRenderer.widthFor(paperMm),
      d,
    )
  }

  // The exported texts are trimmed, whereas save() stores name, addr and footer exactly as typed.
  fun currentFile() = ReceiptDesignFile(
    company = name.trim(), header = addr.trim(),
    footer = footer.trim(), design = d,
  )

  // 备份——发到其它手机在那里导入。
  val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
    if (uri != null) {
      // Any exception, including a null output stream turned into one by error(), becomes a red
      // message. The message falls back to the exception class name when it has no text.
      msg = runCatching {
        ctx.contentResolver.openOutputStream(uri)?.use {
          it.write(currentFile().encode().toByteArray(Charsets.UTF_8))
        } ?: error("cannot write")
        true to tr("已备份。把这个文件传到其它手机，在那里按「导入」。",
            "Backed up. Copy this file to another phone and tap Import there.")
      }.getOrElse { e ->
        false to tr("备份失败：", "Backup failed: ") + (e.message ?: e.javaClass.simpleName)
      }
    }
  }

  val logoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
    if (uri != null) {
      // A null result means the picture could not be used and the design is left as it was. On
      // success only the logo string changes, and it is not persisted until the user saves.
      val b64 = LogoImage.prepare(ctx, uri)
      if (b64 == null) {
        msg = false to tr("读不到这张图片", "Cannot read this picture")
      } else {
        d = d.copy(logo = b64)
        msg = true to tr("已加入 Logo，记得保存", "Logo added - remember to save")
      }
    }
  }

  val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    if (uri != null) {
      // A failed read and a file that ReceiptDesignFile.parse rejects both end up as null and show
      // the same message.
      val file = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
      }.getOrNull()?.let { ReceiptDesignFile.parse(it) }
      if (file == null) {
        msg = false to tr("这不是 CITSPOS 单据设计文件", "This is not a CITSPOS receipt design file")
      } else {
        // Nothing is applied yet; the dialog below shows while this is non-null.
        pendingImport = file
      }
    }
  }

  // Every way out of the screen goes through here: system back, the top-bar arrow and the Save
  // button. Leaving therefore always persists the edits; there is no path that discards them.
  fun save() {
    p.saveReceiptDesign(d, name, addr, footer)
    onBack()
  }
  // This intercepts system back, so it saves instead of simply popping the screen.
  BackHandler { save() }

  Scaffold(
    modifier = Modifier.imePadding(),
    topBar = {
      BlueTopBar(tr("单据设计 58/80mm", "Receipt Design 58/80mm"), onBack = ::save)
    },
  ) { pad ->
    Column(Modifier.fillMaxSize().padding(pad)) {
      // ===== 预览：保持可见，滚动编辑时效果立刻可见 =====
      Column(
        Modifier.fillMaxWidth().background(Color(0xFFE9ECF1)).padding(top = 8.dp),
      ) {
        Row(
          Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(tr("预览", "Preview"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
          FilterChip(selected = paperMm == 58, onClick = { paperMm = 58 }, label = { Text("58mm") })
          Spacer(Modifier.width(8.dp))
          FilterChip(selected = paperMm == 80, onClick = { paperMm = 80 }, label = { Text("80mm") })
        }
        // The preview box is a fixed 250dp tall and scrolls on its own, so a long receipt stays
        // visible while the editor below scrolls. The image is shown 300dp wide for 80mm and 240dp
        // for anything else, and FillWidth scales the bitmap to that width whatever its pixel
        // size.
        Box(Modifier.fillMaxWidth().height(250.dp).verticalScroll(rememberScrollState()).padding(vertical = 8.dp), contentAlignment = Alignment.TopCenter) {
          Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.width(if (paperMm == 80) 300.dp else 240.dp).border(1.dp, Color(0xFFD0D5DD)),
            contentScale = ContentScale.FillWidth,
          )
        }
      }

      // weight(1f) gives the editor whatever height is left under the preview. wrapContentWidth
      // plus widthIn caps the editor at 640dp and centres it on wide screens.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).wrapContentWidth().widthIn(max = 640.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        msg?.let { (ok, m) ->
          Text(m, color = if (ok) Success else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // ===== Logo =====
        DesignCard("Logo") {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Decoding is keyed on the logo string, so it reruns only when the logo changes. A
            // null result shows the grey placeholder text.
            val logo = remember(d.logo) { LogoImage.decode(d.logo) }
            Box(
              Modifier.width(120.dp).height(60.dp).background(Color(0xFFF1F2F4)),
              contentAlignment = Alignment.Center,
            ) {
              if (logo != null) {
                Image(logo.asImageBitmap(), null, Modifier.width(120.dp).height(60.dp), contentScale = ContentScale.Fit)
              } else {
                Text("Logo", color = Color(0xFF8A9AA8))
              }
            }
          }
          // This section gets the holder itself so it can change the logo in the shared design.
          ReceiptDesignLogoSection(logoLauncher, dS)
        }

        // ===== 公司名称 =====
        DesignCard(tr("公司名称", "Company name")) {
          // Each callback copies the design with one field changed, which re-keys the preview
          // bitmap above.
          FontRow(
            size = d.companySize, bold = d.companyBold, align = d.companyAlign,
            onSize = { d = d.copy(companySize = it) },
            onBold = { d = d.copy(companyBold = it) },
            onAlign = { d = d.copy(companyAlign = it) },
          )
          // Only the bold setting is mirrored in the field's text style; the chosen size and
          // alignment show only in the preview.
          OutlinedTextField(
            value = name, onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = if (d.companyBold) FontWeight.Bold else FontWeight.Normal),
          )
          Text(tr("公司名称不做自动缩放", "Company name is not auto-shrunk"), style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7680))
        }

        // ===== 地址/电话 =====
        DesignCard(tr("地址 / 电话 / SST 号", "Address / phone / SST no.")) {
          FontRow(
            size = d.headerSize, bold = d.headerBold, align = d.headerAlign,
            onSize = { d = d.copy(headerSize = it) },
            onBold = { d = d.copy(headerBold = it) },
            onAlign = { d = d.copy(headerAlign = it) },
          )
          OutlinedTextField(
            value = addr, onValueChange = { addr = it },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = if (d.headerBold) FontWeight.Bold else FontWeight.Normal),
          )
        }

        // ===== 内容 =====
        DesignCard(tr("内容", "Content")) {
          // The content and footer sections edit the shared holders directly, so their changes
          // reach the preview without callbacks.
          ReceiptDesignContent(dS)
        }

        // ===== Footer =====
        DesignCard(tr("底部文字 (Footer)", "Footer")) {
          ReceiptDesignFooterContent(footerS, dS)
        }

        // ===== 备份 / 导入 =====
        DesignCard(tr("备份 / 用在其它手机", "Backup / use on other phones")) {
          // This section gets the prefs, every text holder, both file launchers, the design and
          // the reset flag, so it can start export and import and raise the reset dialog.
          ReceiptDesignActions(p, nameS, addrS, footerS, exportLauncher, importLauncher, dS, confirmResetS)
        }

        // This does the same as back: it saves and then leaves.
        Button(onClick = { save() }, modifier = Modifier.fillMaxWidth().height(50.dp)) {
          Text(tr("保存", "Save"))
        }
      }
    }
  }

  // 确认覆盖整套设计。
  pendingImport?.let { f ->
    AlertDialog(
      onDismissRequest = { pendingImport = null },
      title = { Text(tr("导入单据设计", "Import receipt design")) },
      text = {
        Text(tr("会换掉这台手机现在的设计、公司名称、地址和底部文字。\n\n公司：",
                "This replaces this phone's design, company name, address and footer.\n\nCompany: ") +
             f.company.ifBlank { "-" })
      },
      confirmButton = {
        TextButton(onClick = {
          d = f.design
          name = f.company
          addr = f.header
          footer = f.footer
          pendingImport = null
          // 确认后直接保存。
          p.saveReceiptDesign(d, name, addr, footer)
          msg = true to tr("已导入并保存", "Imported and saved")
        }) { Text(tr("确认", "OK")) }
      },
      dismissButton = { TextButton(onClick = { pendingImport = null }) { Text(tr("取消", "Cancel")) } },
    )
  }

  // Reset replaces every design setting with the defaults but keeps the current logo. Unlike
  // import, it saves nothing and leaves the name, address and footer untouched, so the reset is
  // kept only if the screen is later saved.
  if (confirmReset) {
    AlertDialog(
      onDismissRequest = { confirmReset = false },
      title = { Text(tr("恢复默认设计", "Reset design")) },
      text = { Text(tr("恢复默认设计？", "Reset to the default design?")) },
      confirmButton = {
        TextButton(onClick = {
          // 恢复默认，但保留 Logo。
          d = ReceiptDesign(logo = d.logo)
          confirmReset = false
        }) { Text(tr("确认", "OK")) }
      },
      dismissButton = { TextButton(onClick = { confirmReset = false }) { Text(tr("取消", "Cancel")) } },
    )
  }
}

/**
 * Titled card whose content gets 8dp spacing between children.
 */
@Composable
private fun DesignCard(title: String, content: @Composable () -> Unit) {
  Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
    Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(title, fontWeight = FontWeight.SemiBold)
      content()
    }
  }
}

/**
 * Emits three rows straight into the caller's Column, so they take the card's spacing. Alignment
 * is passed as the codes "L", "C" and "R", and the selected chip is the one equal to the current
 * value.
 */
@Composable
internal fun FontRow(
  size: Int, bold: Boolean, align: String,
  onSize: (Int) -> Unit, onBold: (Boolean) -> Unit, onAlign: (String) -> Unit,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(tr("字体大小", "Text size"), Modifier.weight(1f))
    SizeStepper(size, onSize)
  }
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(tr("粗体", "Bold"), Modifier.weight(1f))
    Switch(checked = bold, onCheckedChange = onBold)
  }
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(tr("对齐", "Align"), Modifier.weight(1f))
    FilterChip(selected = align == "L", onClick = { onAlign("L") }, label = { Text("L") })
    FilterChip(selected = align == "C", onClick = { onAlign("C") }, label = { Text("C") })
    FilterChip(selected = align == "R", onClick = { onAlign("R") }, label = { Text("R") })
  }
}

/**
 * Steps by 2 and clamps to the ReceiptDesign bounds; for example, a size one above MIN_SIZE goes
 * down to MIN_SIZE rather than below it. Each button is disabled once the size reaches its bound.
 */
@Composable
internal fun SizeStepper(size: Int, onSize: (Int) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    OutlinedButton(
      onClick = { onSize((size - 2).coerceAtLeast(ReceiptDesign.MIN_SIZE)) },
      modifier = Modifier.size(44.dp),
      enabled = size > ReceiptDesign.MIN_SIZE,
      contentPadding = PaddingValues(0.dp),
    ) { Text("-") }
    Text(size.toString(), Modifier.width(44.dp), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
    OutlinedButton(
      onClick = { onSize((size + 2).coerceAtMost(ReceiptDesign.MAX_SIZE)) },
      modifier = Modifier.size(44.dp),
      enabled = size < ReceiptDesign.MAX_SIZE,
      contentPadding = PaddingValues(0.dp),
    ) { Text("+") }
  }
}

/**
 * A tap anywhere on the row toggles the value by passing !checked. The Checkbox reports through
 * the same onChange.
 */
@Composable
internal fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
    Checkbox(checked = checked, onCheckedChange = onChange)
    Text(label)
  }
}

/**
 * The label reads "choose" while the design has a blank logo and "change" once one is set.
 */
@Composable
internal fun LogoPickerLabel(d: MutableState<ReceiptDesign>) {
  Text(if (d.value.logo.isBlank()) tr("选择图片", "Choose image") else tr("更换图片", "Change image"))
}

/** Saves the edited design and texts from the screen's shared states. */
internal fun saveReceiptDesign(
  prefs: AppPrefs, d: MutableState<ReceiptDesign>,
  company: MutableState<String>, header: MutableState<String>, footer: MutableState<String>,
) = prefs.saveReceiptDesign(d.value, company.value, header.value, footer.value)

/** A cash sale with a few lines, shown in the design preview only. */
private fun sampleDoc() = SalesDoc(
  docType = DocType.CASH_SALE, docNo = "CS-000123", docDate = java.time.LocalDate.now().toString(),
  customerCode = "300-C001", customerName = "Cash Customer", ref = "REF-01", createdBy = "ADMIN",
  lines = listOf(
    DocLine("A100", tr("样品 A", "Sample item A"), qty = 2.0, unitPrice = 12.5, taxRate = 6.0),
    DocLine("B200", tr("样品 B", "Sample item B"), qty = 1.0, unitPrice = 30.0, discount = 3.0),
  ),
  subtotal = 52.0, taxTotal = 1.5, total = 53.5,
  payments = listOf(PaymentLine("CASH", 53.5)), remark = tr("备注示例", "Sample remark"),
)
