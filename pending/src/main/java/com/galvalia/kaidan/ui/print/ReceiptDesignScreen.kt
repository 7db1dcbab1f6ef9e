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
import com.galvalia.kaidan.print.LogoImage
import com.galvalia.kaidan.print.PrintHeader
import com.galvalia.kaidan.print.ReceiptDesign
import com.galvalia.kaidan.print.ReceiptDesignFile
import com.galvalia.kaidan.print.ReceiptRenderer
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.util.tr

@Composable
fun ReceiptDesignScreen(container: AppContainer, onBack: () -> Unit) {
  val p = container.prefs
  val ctx = LocalContext.current
  // 编辑副本，保存时写回 prefs；纸宽 58/80 只用于预览，不保存。
  var d by remember { mutableStateOf(p.receiptDesign) }
  var name by rememberSaveable { mutableStateOf(p.companyName) }
  var addr by rememberSaveable { mutableStateOf(p.headerLines) }
  var footer by rememberSaveable { mutableStateOf(p.footer) }
  var paperMm by rememberSaveable { mutableStateOf(p.paperMm) }
  var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
  // 导入前先记住文件内容，等用户在对话框里确认。
  var pendingImport by remember { mutableStateOf<ReceiptDesignFile?>(null) }
  var confirmReset by remember { mutableStateOf(false) }

  // 预览用一张样例单据。
  val sample = remember {
    sampleDoc().copy(
      invoiceType = "Valid",
      receiptCode = "SAMPLE0UUID0E1NV0ICE",
      qrUrl = "https://myinvois.hasil.gov.my/SAMPLE0UUID0E1NV0ICE/share/SAMPLE",
    )
  }
  // Re-renders the whole receipt bitmap whenever the design, any header text or the preview paper
  // width changes. Every keystroke in the name, address or footer fields triggers a full render,
  // so keep the key list to values the renderer actually reads.
  val bmp = remember(d, name, addr, footer, paperMm) {
    ReceiptRenderer.render(
      sample,
      PrintHeader(company = name, header = addr, footer = footer),
      ReceiptRenderer.widthFor(paperMm),
      d,
    )
  }

  // Builds the export payload from the live edit state, not from prefs, so a backup taken before
  // saving already includes the unsaved edits. Text is trimmed here but not when saving, so a
  // backup can differ from prefs by surrounding whitespace.
  fun currentFile() = ReceiptDesignFile(
    company = name.trim(), header = addr.trim(),
    footer = footer.trim(), design = d,
  )

  // 备份——发到其它手机在那里导入。
  val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
    if (uri != null) {
      // Any exception from opening or writing the stream becomes a failure message instead of
      // crashing. The message falls back to the exception class name when it has no message.
      msg = runCatching {
        // openOutputStream may return null for a provider that cannot write, which is why the null
        // branch turns into an error and ends up in the same failure path.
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
      // A null result means the picture could not be read. The design is then left untouched, so
      // an existing logo survives a failed pick.
      val b64 = LogoImage.prepare(ctx, uri)
      if (b64 == null) {
        msg = false to tr("读不到这张图片", "Cannot read this picture")
      } else {
        // The logo lives only in the edit copy until save() runs, which is why the message reminds
        // the user to save.
        d = d.copy(logo = b64)
        msg = true to tr("已加入 Logo，记得保存", "Logo added - remember to save")
      }
    }
  }

  val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    if (uri != null) {
      // Read errors and a parse that returns null both end up as file == null, so the user sees
      // one "not a design file" message for both.
      val file = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
      }.getOrNull()?.let { ReceiptDesignFile.parse(it) }
      if (file == null) {
        msg = false to tr("这不是 CITSPOS 单据设计文件", "This is not a CITSPOS receipt design file")
      } else {
        // Nothing is applied yet. The dialog below asks for confirmation before the current design
        // is overwritten.
        pendingImport = file
      }
    }
  }

  // Writes the edited design and texts to prefs, then leaves the screen. Back, the top-bar arrow
  // and the Save button all route here, so leaving the screen always saves and there is no way to
  // discard edits. paperMm is not passed, so the 58/80 choice stays preview-only.
  fun save() {
    p.saveReceiptDesign(d, name, addr, footer)
    onBack()
  }
  // Intercepts system back so edits are persisted instead of dropped.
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
          // Switching paper width only changes this preview; it is never written back by save().
          FilterChip(selected = paperMm == 58, onClick = { paperMm = 58 }, label = { Text("58mm") })
          Spacer(Modifier.width(8.dp))
          FilterChip(selected = paperMm == 80, onClick = { paperMm = 80 }, label = { Text("80mm") })
        }
        // Gives the preview a fixed height of 250dp with its own scroll, so long receipts do not
        // push the editor off screen.
        Box(Modifier.fillMaxWidth().height(250.dp).verticalScroll(rememberScrollState()).padding(vertical = 8.dp), contentAlignment = Alignment.TopCenter) {
          Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.width(if (paperMm == 80) 300.dp else 240.dp).border(1.dp, Color(0xFFD0D5DD)),
            contentScale = ContentScale.FillWidth,
          )
        }
      }

      // Takes the remaining height below the preview and scrolls on its own. Its width is capped
      // at 640dp so it stays readable on tablets.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).wrapContentWidth().widthIn(max = 640.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        msg?.let { (ok, m) ->
          Text(m, color = if (ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // ===== Logo =====
        DesignCard("Logo") {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Keyed on the encoded logo string so it is decoded only when the logo changes, not on
            // every recomposition.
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
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
              Button(
                onClick = { logoLauncher.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = DesignBlue),
              ) { Text(tr("选择图片", "Choose image")) }
              if (d.logo.isNotEmpty()) {
                // Clearing to "" is the "no logo" state; the button is hidden when the logo is
                // already empty.
                OutlinedButton(onClick = { d = d.copy(logo = "") }, modifier = Modifier.fillMaxWidth()) {
                  Text(tr("移除 Logo", "Remove Logo"))
                }
              }
            }
          }
          Text(
            tr("客户单据会把 LOGO 缩小打印到单据顶部", "The Logo is printed small at the top of the customer receipt"),
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF6B7680),
          )
        }

        // ===== 公司名称 =====
        DesignCard(tr("公司名称", "Company name")) {
          FontRow(
            size = d.companyStyle.size, bold = d.companyStyle.bold, align = d.companyStyle.align,
            onSize = { d = d.copy(companyStyle = d.companyStyle.copy(size = it)) },
            onBold = { d = d.copy(companyStyle = d.companyStyle.copy(bold = it)) },
            onAlign = { d = d.copy(companyStyle = d.companyStyle.copy(align = it)) },
          )
          Check(tr("单独一行", "On its own line"), d.companyOwnLine) { d = d.copy(companyOwnLine = it) }
          OutlinedTextField(
            value = name, onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = if (d.companyStyle.bold) FontWeight.Bold else FontWeight.Normal),
          )
          Text(tr("公司名称不做自动缩放", "Company name is not auto-shrunk"), style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7680))
        }

        // ===== 地址/电话 =====
        DesignCard(tr("地址 / 电话 / SST 号", "Address / phone / SST no.")) {
          FontRow(
            size = d.headerStyle.size, bold = d.headerStyle.bold, align = d.headerStyle.align,
            onSize = { d = d.copy(headerStyle = d.headerStyle.copy(size = it)) },
            onBold = { d = d.copy(headerStyle = d.headerStyle.copy(bold = it)) },
            onAlign = { d = d.copy(headerStyle = d.headerStyle.copy(align = it)) },
          )
          Check(tr("单独一行", "On its own line"), d.addr1OwnLine) { d = d.copy(addr1OwnLine = it) }
          OutlinedTextField(
            value = addr, onValueChange = { addr = it },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = if (d.headerStyle.bold) FontWeight.Bold else FontWeight.Normal),
          )
          Check(tr("超过 2 行自动缩小字号", "Shrink the font when over 2 lines"), d.addr2Autofit) { d = d.copy(addr2Autofit = it) }
        }

        // ===== 内容 =====
        DesignCard(tr("内容", "Content")) {
          Check(tr("电话多个加号分行", "Split several phone numbers, one per line"), d.phonesOwnLine) { d = d.copy(phonesOwnLine = it) }
          Check(tr("瓶/包/盒之类的包装提示", "Packaging hints like bottle / pack / box"), d.showPack) { d = d.copy(showPack = it) }
          Check(tr("条码 / 二维码包含 SKU", "Include the SKU in the barcode / QR"), d.codeSku) { d = d.copy(codeSku = it) }
          Check(tr("条码 / 二维码包含单号", "Include the bill number in the barcode / QR"), d.codeBillNo) { d = d.copy(codeBillNo = it) }
          Check(tr("顾客单据稍微退出打印边页", "Nudge customer receipts away from the paper edge"), d.insetCustomer) { d = d.copy(insetCustomer = it) }
          Text(tr("条码高度 px", "Barcode height px"), style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7680))
          // An empty field shows 0 and 0 shows an empty field. Any text that does not parse as an
          // integer, such as "12a" or "-", is stored as 0, meaning default. As a result the field
          // can never display a 0 typed by the user.
          OutlinedTextField(
            value = if (d.barcodeHeight == 0) "" else d.barcodeHeight.toString(),
            onValueChange = { s -> d = d.copy(barcodeHeight = s.toIntOrNull() ?: 0) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(tr("0 = 使用默认值", "0 = use the default")) },
          )
          Text(tr("二维码 Q%", "QR code Q%"), style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7680))
          // Uses the same 0 and blank convention as the barcode height. Here 0 makes the QR code
          // follow the barcode height.
          OutlinedTextField(
            value = if (d.qrSize == 0) "" else d.qrSize.toString(),
            onValueChange = { s -> d = d.copy(qrSize = s.toIntOrNull() ?: 0) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(tr("0 = 跟随条码高度", "0 = same as the barcode height")) },
          )
          Text(tr("验证码字号", "Verification code size"), style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7680))
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Offers hashFont values 0, 1 and 2, shown to the user as A, B and C.
            for (f in 0..2) FilterChip(selected = d.hashFont == f, onClick = { d = d.copy(hashFont = f) }, label = { Text("ABC"[f].toString()) })
          }
        }

        // ===== Footer =====
        DesignCard(tr("底部文字 (Footer)", "Footer")) {
          FontRow(
            size = d.footerStyle.size, bold = d.footerStyle.bold, align = d.footerStyle.align,
            onSize = { d = d.copy(footerStyle = d.footerStyle.copy(size = it)) },
            onBold = { d = d.copy(footerStyle = d.footerStyle.copy(bold = it)) },
            onAlign = { d = d.copy(footerStyle = d.footerStyle.copy(align = it)) },
          )
          Text(tr("单据底部的感谢语等", "Thank-you note etc. at the bottom of the receipt"), style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7680))
          OutlinedTextField(
            value = footer, onValueChange = { footer = it },
            modifier = Modifier.fillMaxWidth().height(110.dp),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = if (d.footerStyle.bold) FontWeight.Bold else FontWeight.Normal),
          )
        }

        // ===== 备份 / 导入 =====
        DesignCard(tr("备份 / 用在其它手机", "Backup / use on other phones")) {
          Text(
            tr("和客户购买记录一样备份——新到手一台机器要的就只是走这个功能，不用把公司名称、地址、Footer、LOGO 逐步打一遍。",
               "Backup as you backup customer buys - a new machine only needs this function, without printing company name, address, and footer one by one."),
            style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7680))
          OutlinedButton(
            onClick = { exportLauncher.launch("citspos_receipt_design.json") },
            modifier = Modifier.fillMaxWidth(),
          ) { Text(tr("备份", "Backup")) }
          OutlinedButton(
            onClick = { importLauncher.launch(arrayOf("application/json", "*/*")) },
            modifier = Modifier.fillMaxWidth(),
          ) { Text(tr("导入别台的备份", "Import backup from another device")) }
          OutlinedButton(
            onClick = { confirmReset = true },
            modifier = Modifier.fillMaxWidth(),
          ) { Text(tr("恢复默认设计", "Reset to the default design")) }
        }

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

@Composable
private fun DesignCard(title: String, content: @Composable () -> Unit) {
  Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
    Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(title, fontWeight = FontWeight.SemiBold)
      content()
    }
  }
}

@Composable
private fun FontRow(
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
    // Alignment is stored as the strings "L", "C" or "R". If another value is stored, no chip
    // appears selected.
    FilterChip(selected = align == "L", onClick = { onAlign("L") }, label = { Text("L") })
    FilterChip(selected = align == "C", onClick = { onAlign("C") }, label = { Text("C") })
    FilterChip(selected = align == "R", onClick = { onAlign("R") }, label = { Text("R") })
  }
}

@Composable
private fun SizeStepper(size: Int, onSize: (Int) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Changes the size in steps of 2 within the range 12 to 48. For example, 13 goes down to 12
    // and the button is then disabled. A stored size outside this range is shown as it is, and the
    // first step pulls it back inside the bounds.
    OutlinedButton(
      onClick = { onSize((size - 2).coerceAtLeast(12)) },
      modifier = Modifier.size(44.dp),
      enabled = size > 12,
      contentPadding = PaddingValues(0.dp),
    ) { Text("-") }
    Text(size.toString(), Modifier.width(44.dp), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
    OutlinedButton(
      onClick = { onSize((size + 2).coerceAtMost(48)) },
      modifier = Modifier.size(44.dp),
      enabled = size < 48,
      contentPadding = PaddingValues(0.dp),
    ) { Text("+") }
  }
}

@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  // The whole row toggles the checkbox, not only the box itself. The Checkbox still receives
  // onChange so that tapping the box directly works too.
  Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
    Checkbox(checked = checked, onCheckedChange = onChange)
    Text(label)
  }
}
