/*
 * Shows the Bluetooth printer and paper-width settings and writes every choice straight into
 * MutableState objects owned by the caller. The Select Printer button loads paired devices into
 * `devices` once Bluetooth permission is held, and otherwise asks for that permission through the
 * caller's launcher. Any load failure becomes a localized message in `btError`, which appears
 * under the buttons. An empty `btAddr` means no printer is chosen, and that one value sets the
 * label, its font weight and whether Disconnect appears.
 */
package com.galvalia.kaidan.ui.print

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.print.BluetoothPrinter
import com.galvalia.kaidan.print.BtDevice
import com.galvalia.kaidan.print.PrintError
import com.galvalia.kaidan.util.tr

@Composable
internal fun PrintSettingsContent(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    btName: MutableState<String>, btAddr: MutableState<String>, btError: MutableState<String?>,
    devices: MutableState<List<BtDevice>>,
    paper: MutableState<Int>
) {
    // Printer
    Text(
        text = if (btAddr.value.isBlank())
            tr("未选择", "Not selected")
        else "${btName.value}  (${btAddr.value})",
        fontWeight = if (btAddr.value.isBlank()) FontWeight.Normal else FontWeight.SemiBold
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = {
            // Load devices directly when permitted, otherwise ask for the Bluetooth permission first
            if (BluetoothPrinter.hasPermission(context)) {
                loadDevices(context, btError, devices)
            } else {
                // When `permission` is null, nothing is launched and no error is set, so the click
                // has no visible effect.
                BluetoothPrinter.permission?.let { permLauncher.launch(it) }
            }
        }) { Text(tr("选择打印机", "Select Printer")) }
        // Disconnect only clears the address and name, which puts the screen back in its "Not
        // selected" state with normal weight.
        if (btAddr.value.isNotBlank()) {
            TextButton(onClick = {
                btAddr.value = ""
                btName.value = ""
            }) { Text(tr("断开", "Disconnect")) }
        }
    }
    // A null error draws nothing, so clearing `btError` removes the message on the next
    // recomposition.
    btError.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }

    // Paper width
    Spacer(Modifier.height(4.dp))
    Text(tr("纸张宽度", "Paper width"), fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The width is stored as plain millimetres, and any value other than 58 or 80 leaves both
        // chips unselected.
        FilterChip(selected = paper.value == 58, onClick = { paper.value = 58 }, label = { Text("58mm") })
        FilterChip(selected = paper.value == 80, onClick = { paper.value = 80 }, label = { Text("80mm") })
    }

}

/** Loads the paired Bluetooth devices and reports any error. */
internal fun loadDevices(ctx: Context,
                        err: MutableState<String?>,
                        devs: MutableState<List<BtDevice>>) {
    err.value = null
    val result = BluetoothPrinter.getPairedDevices(ctx)
    // The list from the result replaces the old one even when an error is also returned.
    devs.value = result.devices
    // A null error sets `err` to null, and each of the four `PrintError` cases becomes a message
    // in the current language.
    err.value = result.error?.let { e ->
        when (e) {
            is PrintError.NoBluetooth -> tr("设备不支持蓝牙", "Device does not support Bluetooth")
            is PrintError.BtOff -> tr("蓝牙未开启", "Bluetooth is off")
            is PrintError.PermissionDenied -> tr("未授予蓝牙权限", "Bluetooth permission not granted")
            is PrintError.NoPairedDevices -> tr("未找到已配对的蓝牙设备", "No paired Bluetooth devices found")
        }
    }
}
