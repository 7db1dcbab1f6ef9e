/*
 * Edits the printing preferences held in AppPrefs. The print mode, paper width and chosen
 * Bluetooth printer are copied into local state, changed on screen, and written back in one
 * savePrint call when leaving by back. In Bluetooth mode, choosing a printer takes three steps: a
 * runtime permission request, loading the device list into devices, then a picker dialog that
 * writes the address and name back into state. Other modes show the template card instead. A
 * designing flag replaces the whole screen with the receipt designer until it returns.
 * printSettingsSave is the write path, and it passes on the company name, header lines and footer
 * already stored in prefs.
 */
package com.galvalia.kaidan.ui.print

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.PrintMode
import com.galvalia.kaidan.print.BtDevice
import com.galvalia.kaidan.util.tr

/** Print settings: mode, Bluetooth printer and paper, report templates; saved on back. */
@Composable
fun PrintSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    // p supplies only the starting values. Edits stay in the states below until printSettingsSave
    // runs.
    val p = container.prefs
    val ctx = LocalContext.current
    // Mode, paper and printer choice survive rotation through rememberSaveable. btError and
    // devices use remember, so a rotation clears an error and closes the picker.
    val mode = rememberSaveable { mutableStateOf(p.printMode) }
    val paper = rememberSaveable { mutableStateOf(p.paperMm) }
    val btAddr = rememberSaveable { mutableStateOf(p.btAddress) }
    val btName = rememberSaveable { mutableStateOf(p.btName) }
    val btError = remember { mutableStateOf<String?>(null) }
    val devices = remember { mutableStateOf<List<BtDevice>>(emptyList()) }
    val designing = rememberSaveable { mutableStateOf(false) }
    // When permission is granted, the device list loads at once. When it is refused, the message
    // goes to btError and nothing is asked again.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) loadDevices(ctx, btError, devices)
        else btError.value = tr("需要「附近的设备」权限才能使用蓝牙打印机", "Nearby devices permission is needed for the Bluetooth printer")
    }
    // Returning early skips the BackHandler below, so while the designer is shown, back does not
    // save these settings through this screen.
    if (designing.value) {
        ReceiptDesignScreen(container) { designing.value = false }
        return
    }
    // The settings are saved before onBack runs, so they are stored before the screen is left.
    BackHandler { printSettingsSave(p, mode, paper, btAddr, btName); onBack() }

    // PrintSettingsTopBarAction returns a composable lambda, which is invoked here with (). It
    // receives the same prefs, states and onBack as the back handler.
    Scaffold(topBar = { PrintSettingsTopBarAction(p, mode, paper, btAddr, btName, onBack)() }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Like the top bar, the mode rows come back as a lambda and are called at once.
            PrintSettingsModeRows(mode)()
            // Only Bluetooth mode gets the permission, printer and paper controls; every other
            // mode shows AcTemplateCard.
            if (mode.value == PrintMode.BLUETOOTH) PrintSettingsContent(ctx, permLauncher, btName, btAddr, btError, devices, paper)
            else AcTemplateCard(container)
            PrintSettingsScreenSaveSection(p, mode, paper, btAddr, btName, designing)
        }
    }

    // An empty list means the picker is closed. Dismissing, pressing Close and picking a device
    // all close it simply by emptying devices.
    if (devices.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { devices.value = emptyList() },
            confirmButton = { TextButton({ devices.value = emptyList() }) { Text(tr("关闭", "Close")) } },
            title = { Text(tr("选择打印机", "Select Printer")) },
            text = {
                Column {
                    devices.value.forEach { d ->
                        Row(Modifier.fillMaxWidth().clickable {
                            // Picking a device sets the address and name together and closes the
                            // picker. Nothing reaches prefs until back is pressed.
                            btAddr.value = d.address; btName.value = d.name; devices.value = emptyList()
                        }.padding(vertical = 6.dp)) {
                            Text("${d.name}  (${d.address})")
                        }
                    }
                }
            },
        )
    }
}

@Composable
internal fun ModeRow(active: Boolean, label: String, sub: String, onClick: () -> Unit) {
    // The row and the radio button share one onClick, so a tap anywhere on the row selects that
    // mode.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = active, onClick = onClick)
        Column {
            Text(label, fontWeight = FontWeight.SemiBold)
            Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Saves mode, paper and printer; company, header and footer are read from prefs now, as the designer saves them. */
internal fun printSettingsSave(
    prefs: AppPrefs, mode: MutableState<PrintMode>, paper: MutableState<Int>,
    btAddr: MutableState<String>, btName: MutableState<String>,
) = prefs.savePrint(mode.value, paper.value, btAddr.value, btName.value, prefs.companyName, prefs.headerLines, prefs.footer)
