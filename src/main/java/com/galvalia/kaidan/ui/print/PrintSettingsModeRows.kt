/*
 * Shows two selectable rows, one for Bluetooth receipt printing and one for A4/PDF system
 * printing, both bound to one caller-owned MutableState<PrintMode>. Tapping a row writes its mode
 * into that state, and both rows read the same state to decide which one is active.
 */
package com.galvalia.kaidan.ui.print

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galvalia.kaidan.data.settings.PrintMode
import com.galvalia.kaidan.util.tr

internal class PrintSettingsModeRows(
    private val mode: MutableState<PrintMode>,
) {
    @Composable
    operator fun invoke() {
        ModeRow(
            active = mode.value == PrintMode.BLUETOOTH,
            label = tr("蓝牙热敏小票机", "Bluetooth thermal receipt printer"),
            sub = tr("58mm / 80mm ESC/POS 小票机", "58mm / 80mm ESC/POS printers"),
            onClick = remember(mode) {
                { mode.value = PrintMode.BLUETOOTH }
            },
        )
        ModeRow(
            active = mode.value == PrintMode.SYSTEM,
            label = tr("A4 打印 / PDF", "A4 print / PDF"),
            sub = tr("AutoCount 单据格式：Wi-Fi 打印机或另存为 PDF", "AutoCount printout: Wi-Fi printer or Save as PDF"),
            onClick = remember(mode) {
                { mode.value = PrintMode.SYSTEM }
            },
        )
    }
}
