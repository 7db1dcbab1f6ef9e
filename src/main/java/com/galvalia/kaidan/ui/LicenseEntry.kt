/*
 * Shows LicenseScreen as the license destination with locked set to false, and routes its back
 * action through safeBack on the shared controller.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.license.LicenseScreen

/** /license destination; back navigates up safely. */
internal class LicenseEntry(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Remembered per controller so LicenseScreen gets a stable back callback across
        // recompositions.
        val onBack = remember(nav) { { safeBack(nav) } }
        LicenseScreen(container, locked = false, onBack = onBack)
    }
}
