/*
 * Builds the app's navigation graph and keeps the screen in step with the login state. AppNav
 * fixes the start route once from startLoggedIn, then lets a LaunchedEffect handle every later
 * move between login and home as the session appears or disappears. Each route creates its screen
 * or destination wrapper with the shared container and the NavController, and some also get the
 * session username. safeBack and docTypeArg are helpers for screens: a guarded back pop and
 * tolerant parsing of the type route argument.
 */
package com.galvalia.kaidan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.session.Session
import com.galvalia.kaidan.ui.dashboard.DashboardScreen
import com.galvalia.kaidan.ui.login.LoginScreen

/** Back seguro: só volta se houver tela anterior na pilha de navegação. */
internal fun safeBack(nav: NavController) {
    // With no previous entry, a back request on the first screen does nothing, so the last
    // back-stack entry is never popped.
    if (nav.previousBackStackEntry != null) nav.popBackStack()
}

/** Converte o argumento de rota em DocType; valor ausente ou inválido vira CASH_SALE. */
internal fun docTypeArg(value: String?): DocType =
    runCatching { DocType.valueOf(value ?: "") }.getOrDefault(DocType.CASH_SALE)

@Composable
fun AppNav(container: AppContainer, session: Session?, startLoggedIn: Boolean) {
    val nav = rememberNavController()
    // A rota inicial é decidida uma vez.
    val startDestination = remember { if (startLoggedIn) "home" else "login" }

    // Guarda centralizada: perdeu a sessão → login sem pilha;
    // logou → entra no menu sem pilha.
    LaunchedEffect(session != null) {
        // The effect is keyed on the boolean, so it reruns only when the logged-in state flips,
        // not when the session object changes while present; routes other than login with a
        // session, and login without one, fall through untouched.
        when (nav.currentDestination?.route) {
            null -> {} // sem destino atual; ignora
            "login" -> if (session != null) nav.navigate("home") {
                // Removing login itself means back from home cannot return to the login screen.
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            else -> if (session == null) nav.navigate("login") {
                // Popping to the graph id inclusive clears the whole stack, leaving login as the
                // only entry; single-top avoids stacking a second login.
                popUpTo(nav.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    NavHost(navController = nav, startDestination = startDestination) {
        composable("login") { LoginScreen(container) }
        // Without a session the username is an empty string, because these screens can still
        // compose until the guard redirects.
        composable("settings") { SettingsComposable(container, session?.username.orEmpty(), nav)(this, it) }
        composable("settings/users") { UsersComposable(container, session?.username.orEmpty(), nav)(this, it) }
        composable("settings/server") { AdminSettingsComposable(container, session?.username.orEmpty(), nav)(this, it) }
        composable("settings/billing") { BillingComposable(container, nav, session?.username.orEmpty())(this, it) }
        composable("settings/update") { UpdateComposable(container, nav)(this, it) }
        composable("print_settings") { PrintSettingsComposable(container, nav)(this, it) }
        composable("license") { with(LicenseEntry(container, nav)) { Content(it) } }
        composable("home") { with(HomeEntry(container, session, nav)) { Content(it) } }
        composable("dashboard") {
            DashboardScreen(container) { safeBack(nav) }
        }
        composable("list/{type}",
            arguments = listOf(navArgument("type") { type = NavType.StringType })) {
            DocListDestination(container, nav)(this, it)
        }
        // draft is an optional query argument defaulting to an empty string, so a plain
        // edit/CASH_SALE route also matches.
        composable("edit/{type}?draft={draft}",
            arguments = listOf(navArgument("type") { type = NavType.StringType },
                               navArgument("draft") { type = NavType.StringType; defaultValue = "" })) {
            DocEditDestination(container, nav)(this, it)
        }
        composable("detail/{type}/{docNo}",
            arguments = listOf(navArgument("type") { type = NavType.StringType },
                               navArgument("docNo") { type = NavType.StringType })) {
            DocDetailDestination(container, nav, session?.username.orEmpty())(this, it)
        }
    }
}
