/*
 * Supplies the home destination's content: it builds one navigation callback per HomeScreen action
 * and hands them, with the container and session, to HomeScreen, so each tap becomes a
 * nav.navigate call to a route built by Routes.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.session.Session
import com.galvalia.kaidan.ui.home.HomeScreen

/** /home destination; wires HomeScreen callbacks to navigation routes. */
internal class HomeEntry(
    private val container: AppContainer,
    private val session: Session?,
    private val nav: NavHostController,
) {
    /**
     * The back stack entry fits the destination signature but is never read, hence the
     * suppression.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Keyed on nav, each remembered lambda keeps one instance across recompositions until the
        // controller changes.
        val onSettings = remember(nav) { { nav.navigate(Routes.SETTINGS) } }
        val onUsers = remember(nav) { { nav.navigate(Routes.USERS) } }
        val onLicense = remember(nav) { { nav.navigate(Routes.LICENSE) } }
        val onEdit = remember(nav) { { t: DocType -> nav.navigate(Routes.edit(t)) } }
        val onList = remember(nav) { { t: DocType -> nav.navigate(Routes.list(t)) } }
        // The route comes from the document's own type and number, so a docNo of "A/1" is sent
        // encoded as A%2F1.
        val onDetail = remember(nav) { { doc: SalesDoc -> nav.navigate(Routes.detail(doc.docType, doc.docNo)) } }
        val onDashboard = remember(nav) { { nav.navigate(Routes.DASHBOARD) } }
        // The users route is wired to the change-password action.
        HomeScreen(
            container = container,
            session = session,
            onSettings = onSettings,
            onChangePassword = onUsers,
            onLicense = onLicense,
            onNew = onEdit,
            onList = onList,
            onOpen = onDetail,
            onDashboard = onDashboard,
        )
    }
}
