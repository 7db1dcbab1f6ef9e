/*
 * Binds the billing settings screen to a navigation destination, giving it the container, a back
 * callback and the user's admin flag.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.settings.BillingSettingsScreen

/** Billing — เห็นได้ทุกคน (ผู้ดูแล + ผู้ใช้งานทั่วไป) */
internal class BillingComposable(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val user:String,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // remember(nav) keeps one back lambda across recompositions, while isAdmin(user) is
        // evaluated afresh each time.
        BillingSettingsScreen(
            container, remember(nav) { {safeBack(nav)} },
            container.isAdmin(user),
        )
    }

}
