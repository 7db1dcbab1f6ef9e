/*
 * Runs a license check as a suspend function value and writes the outcome into Compose state as a
 * (success, message) pair.
 */
package com.galvalia.kaidan.ui.license

import androidx.compose.runtime.MutableState
import com.galvalia.kaidan.license.LicenseManager
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.CoroutineScope

class LicenseCheckAction(
    private val manager: LicenseManager,
    private val resultState: MutableState<Pair<Boolean, String>?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null from check() means success; any returned string is shown as the error message.
        val err = manager.check()
        resultState.value = if (err == null)
            (true to tr("授权状态已更新", "License status updated"))
        else
            (false to err)
        return
    }
}
