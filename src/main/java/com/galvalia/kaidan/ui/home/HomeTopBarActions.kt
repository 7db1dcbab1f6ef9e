/*
 * Builds the icon actions for the home screen's top bar as a RowScope composable lambda, placed
 * after a language switch. Refresh and settings call straight into the view model and the caller's
 * callback. The lock and logout buttons mostly set caller-owned MutableState flags, so the caller
 * decides what happens next.
 */
package com.galvalia.kaidan.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.common.LangSwitch
import com.galvalia.kaidan.ui.lock.lockNow
import com.galvalia.kaidan.util.tr

/**
 * Click lambdas are remembered, so each keeps the same instance across recompositions until its
 * keys change.
 */
@Composable
internal fun HomeTopBarActions(
    vm: HomeViewModel,
    container: AppContainer,
    onSettings: () -> Unit,
    confirmLogout: MutableState<Boolean>,
    unlocking: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    LangSwitch()
    val load = remember(vm) { { vm.load() } }
    IconButton(onClick = load, modifier = Modifier.size(40.dp)) {
        // Each tap calls vm.load() again, with no guard against repeated taps.
        Icon(Icons.Filled.Refresh, contentDescription = tr("刷新", "Refresh"))
    }
    val lockCtx = LocalContext.current
    val locked = container.prefs.appLocked
    // When locked, ask for unlocking; otherwise lock the app right away.
    val unlock = remember(locked, container, lockCtx) {
        { if (locked) unlocking.value = true else lockNow(container, lockCtx) }
    }
    IconButton(onClick = unlock, modifier = Modifier.size(40.dp)) {
        // The icon matches the lock state read during composition: a filled amber lock while
        // locked, an outlined lock otherwise. The label names what a tap will do.
        if (locked) Icon(
            Icons.Filled.Lock, contentDescription = tr("解除锁定", "Unlock"),
            tint = Color(0xFFFFC107),
        ) else Icon(Icons.Outlined.Lock, contentDescription = tr("锁定 App", "Lock the app"))
    }
    IconButton(onClick = onSettings, modifier = Modifier.size(40.dp)) {
        // Opens settings through the caller's callback, with no confirmation step.
        Icon(Icons.Filled.Settings, tr("设置", "Settings"))
    }
    val confirmAction = remember(confirmLogout) { { confirmLogout.value = true } }
    IconButton(onClick = confirmAction, modifier = Modifier.size(40.dp)) {
        // This only sets confirmLogout to true; the code that reads that flag does the actual
        // logout.
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = tr("登出", "Log out"))
    }
}
