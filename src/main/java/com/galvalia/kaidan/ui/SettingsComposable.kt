/*
 * Hosts the settings menu and converts each page the user picks into a navigation call, with both
 * callbacks remembered against nav so recompositions reuse them.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.settings.SettingsPage
import com.galvalia.kaidan.ui.settings.SettingsScreen

/** “ตั้งค่า” — เลือก [SettingsPage] แล้วนำทางไปยังหน้านั้น */
internal class SettingsComposable(
    private val container: AppContainer,
    private val user: String,
    private val nav: NavHostController,
) {
    /**
     * The scope and back-stack entry are ignored, so this screen never reads route arguments.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SettingsScreen(
            container,
            user,
            remember(nav) { {safeBack(nav)} },
            remember(nav) { {page->
                nav.navigate(when (page) {
                    // Because when is used as a value without an else, it must cover every
                    // SettingsPage, so a new page will not compile until it gets a route here;
                    // PRINT and LICENSE use top-level routes without the settings/ prefix.
                    SettingsPage.USERS -> "settings/users"
                    SettingsPage.SERVER -> "settings/server"
                    SettingsPage.BILLING -> "settings/billing"
                    SettingsPage.PRINT -> "print_settings"
                    SettingsPage.LICENSE -> "license"
                    SettingsPage.UPDATE   -> "settings/update"
                })
            } },
        )
    }

}
