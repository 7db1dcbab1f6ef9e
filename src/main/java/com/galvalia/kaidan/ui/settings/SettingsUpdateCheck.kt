/*
 * Runs one update check and stores its outcome in the given state as a pair: false with the error
 * text, or true with a status message.
 */
package com.galvalia.kaidan.ui.settings

import androidx.compose.runtime.MutableState

import com.galvalia.kaidan.update.UpdateManager
import com.galvalia.kaidan.util.tr

// 手动检查更新，把结果写入 updateResult；不会触发安装。
suspend fun checkUpdateResult(
    um: UpdateManager,
    updateResult: MutableState<Pair<Boolean, String>?>
) {
    var result: Pair<Boolean, String>? = null
    // A non-null return is the error text and wins over whatever available holds.
    val err = um.check(true)
    val available = um.available
    if (err != null) {
        result = false to err
    } else if (available == null) {
        result = true to tr("已是最新版本", "You have the latest version")
    } else {
        result = true to tr("发现新版本 v${available.latest?.versionName}", "New version v${um.available?.latest?.versionName} found")
    }
    updateResult.value = result
}
