package com.galvalia.kaidan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.galvalia.kaidan.ui.AppNav
import com.galvalia.kaidan.ui.license.LicenseScreen
import com.galvalia.kaidan.ui.lock.AppLock
import com.galvalia.kaidan.ui.theme.KaidanTheme
import com.galvalia.kaidan.update.UpdateDialog
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The launcher activity (also the `.LockHome` HOME alias target while the app is pinned). */
class MainActivity : ComponentActivity() {
    private val container get() = (application as KaidanApp).container

    /** User of the shown session, for the licence check on resume. */
    private var user = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = container
        setContent {
            val state by remember {
                container.session.session.map<_, SessionState> { SessionState.Ready(it) }
            }.collectAsState(SessionState.Loading)
            KaidanTheme {
                // AppNav fixes its start route once, so it waits for the first session value.
                val ready = state as? SessionState.Ready ?: return@KaidanTheme
                user = ready.session?.username.orEmpty()
                val locked = container.prefs.appLocked
                LaunchedEffect(locked) { if (locked) AppLock.pin(this@MainActivity) }
                if (container.license.state.locked) LicenseScreen(container, locked = true)
                else AppNav(container, ready.session, startLoggedIn = ready.session != null)
                UpdateDialog(container.updater)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        container.license.onResume(user)
        container.backgroundSync()
        // The update check runs only when its interval (prefs.checkHours) has passed.
        lifecycleScope.launch { container.updater.check(false) }
    }
}
