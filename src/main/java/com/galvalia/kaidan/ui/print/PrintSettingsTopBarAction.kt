/*
 * Draws the titled blue top bar whose back action first saves the print settings through
 * printSettingsSave and then calls onBack. The MutableState holders themselves are passed to the
 * save, not snapshots of their values.
 */
package com.galvalia.kaidan.ui.print

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galvalia.kaidan.data.settings.AppPrefs
import com.galvalia.kaidan.data.settings.PrintMode
import com.galvalia.kaidan.ui.common.BlueTopBar
import com.galvalia.kaidan.util.tr

/** 蓝色顶栏；返回前先保存设置。 */
internal class PrintSettingsTopBarAction(
    private val prefs: AppPrefs,
    private val mode: MutableState<PrintMode>,
    private val paper: MutableState<Int>,
    private val btAddr: MutableState<String>,
    private val btName: MutableState<String>,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        BlueTopBar(
            tr("打印设置", "Print Settings"),
            remember(prefs, mode, paper, btAddr, btName, onBack) {
                {
                    printSettingsSave(
                        prefs = prefs,
                        mode = mode,
                        paper = paper,
                        btAddr = btAddr,
                        btName = btName,
                    )
                    // Runs only after printSettingsSave returns, so navigation follows the save,
                    // and a thrown exception skips it.
                    onBack()
                }
            },
        )
    }
}
