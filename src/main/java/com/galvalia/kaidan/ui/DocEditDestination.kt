/*
 * Resolves the route's type once and picks ReceiptScreen or DocEditScreen. Both success callbacks
 * navigate to detail and pop the edit route pattern inclusively, so the finished form leaves the
 * back stack.
 */
package com.galvalia.kaidan.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.ui.docedit.DocEditScreen
import com.galvalia.kaidan.ui.receipt.ReceiptScreen

/** 伝票編集。受領は ReceiptScreen へ分岐する。
 *  保存後は編集画面を戻り履歴から外して詳細へ遷移する。 */
internal class DocEditDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val type = docTypeArg(entry.arguments?.getString("type"))
        if (type == DocType.RECEIPT) {
            ReceiptScreen(
                container,
                { safeBack(nav) },
                { docNo -> nav.navigate(Routes.detail(DocType.RECEIPT, docNo)) { popUpTo("edit/{type}?draft={draft}") { inclusive = true } } })
            // The early return keeps DocEditScreen from also composing for receipts, and the
            // receipt branch never reads the draft argument.
            return
        }
        // An absent draft query parameter becomes an empty string, which DocEditScreen receives
        // unchanged.
        val draftId = entry.arguments?.getString("draft") ?: ""
        DocEditScreen(
            container, type,
            { safeBack(nav) },
            { savedType, docNo ->
                nav.navigate(Routes.detail(savedType, docNo)) {
                    // The pattern includes the draft query so it names the edit route exactly as
                    // registered.
                    popUpTo("edit/{type}?draft={draft}") { inclusive = true }
                }
            },
            draftId)
    }
}
