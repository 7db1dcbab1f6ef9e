/*
 * Exposes the print settings screen as a navigation destination that ignores its scope and
 * back-stack entry.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.print.PrintSettingsScreen

/** ตั้งค่าการพิมพ์ — เปิดได้ทุกคน */
internal class PrintSettingsComposable(
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The back callback is remembered with nav as key, so the screen receives the same lambda
        // until the controller instance changes.
        PrintSettingsScreen(
            container,
            remember(nav) { {safeBack(nav)} },
        )
    }

}
