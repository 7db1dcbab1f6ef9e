/*
 * Shows the users screen for the given user name as a navigation destination, passing the
 * container and a back callback.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.settings.UsersScreen

internal class UsersComposable(
    private val container: AppContainer,
    private val user:String,
    private val nav:NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The back lambda is remembered per nav instance, so it stays stable across
        // recompositions.
        UsersScreen(
            container,
            user,
            remember(nav) { {safeBack(nav)} },
        )
    }
}
