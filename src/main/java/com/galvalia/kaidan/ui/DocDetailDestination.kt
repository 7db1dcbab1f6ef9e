/*
 * Binds the detail route to DocDetailScreen: it reads the document type and number from the
 * back-stack entry and turns each screen callback into a call on the shared NavHostController.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.ui.docdetail.DocDetailScreen

/** 伝票詳細。印刷設定・別種伝票の作成・下書き編集へ遷移する。 */
internal class DocDetailDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val user: String,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val type = docTypeArg(entry.arguments?.getString("type"))
        // A missing docNo argument becomes an empty string, so the screen always gets a non-null
        // number.
        val docNo = entry.arguments?.getString("docNo") ?: ""
        DocDetailScreen(
            container, type, docNo,
            { safeBack(nav) },
            { nav.navigate("print_settings") },
            { newType ->
                // 現在の detail は置き換え（戻り履歴に残さない）
                nav.navigate(Routes.edit(newType)) {
                    // This matches the detail route pattern, and inclusive removes that entry too,
                    // so back from the new edit screen skips this detail.
                    popUpTo("detail/{type}/{docNo}") { inclusive = true }
                }
            },
            user,
            { dt, draftId -> nav.navigate(Routes.edit(dt, draftId)) },
        )
    }
}
