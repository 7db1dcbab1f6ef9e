/*
 * Acts as a navigation destination that decides, on every recomposition, whether this user may see
 * the server settings screen.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.settings.ServerSettingsScreen

/** Server — แอดมินเท่านั้น; ไม่ใช่แอดมินเห็นหน้าเปล่า แล้วถอยหลังกลับ */
internal class AdminSettingsComposable(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // For non-admins, the LaunchedEffect keyed on Unit runs once when that branch enters
        // composition, so going back happens as an effect, not mid-composition, and recompositions
        // do not repeat it.
        if (container.isAdmin(user)) {
            ServerSettingsScreen(
                container, remember(nav) { {safeBack(nav)} },
            )
        } else LaunchedEffect(Unit) { safeBack(nav) }
    }
}
