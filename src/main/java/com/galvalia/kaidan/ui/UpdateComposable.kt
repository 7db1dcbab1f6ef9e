/*
 * Presents the update settings screen as a navigation destination, passing the container and a
 * back callback.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.settings.UpdateSettingsScreen

/** อัปเดต — หน้าตั้งค่าการอัปเดต พร้อมปุ่มกลับ */
internal class UpdateComposable(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keying remember on nav means recompositions reuse one back lambda instead of handing the
        // screen a new one each time.
        UpdateSettingsScreen(
            container,
            remember(nav) { {safeBack(nav)} },
        )
    }

}
