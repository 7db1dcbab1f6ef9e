/*
 * Binds the list route to DocListScreen. The route's type drives the list and the new-document
 * action, while opened items navigate by their own type, number or draft id.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.doclist.DocListScreen

/** 伝票一覧。新規作成・詳細・作成途中の編集へ遷移する。 */
internal class DocListDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val type = docTypeArg(entry.arguments?.getString("type"))
        // Item callbacks use doc.docType rather than the route's type, so each document opens
        // under its own kind.
        DocListScreen(
            container, type,
            { safeBack(nav) },
            { nav.navigate(Routes.edit(type)) },
            { doc -> nav.navigate(Routes.detail(doc.docType, doc.docNo)) },
            { doc -> nav.navigate(Routes.edit(doc.docType, doc.draftId)) }) // 作成途中を開き続きから編集
    }
}
