/*
 * Drives PaymentDialog on its own inside MainActivity with 21.4 due and one cash and one card
 * method. It types an amount, checks the change shown, saves, and compares the payment lines that
 * onConfirm handed back, which the test keeps in a local variable.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.MainActivity
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The payment dialog alone: cash over the amount due is change, not a payment. */
@RunWith(AndroidJUnit4::class)
class PaymentDialogTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun cashOverTheAmountDueIsHandedOnLessTheChange() {
        var paid: List<PaymentLine>? = null
        I18n.set(Lang.EN)
        rule.runOnUiThread {
            rule.activity.setContent {
                PaymentDialog(21.4, listOf(PayMethod("CASH", "Cash", isCash = true), PayMethod("CARD", "Credit Card")),
                    saving = false, onDismiss = {}, onConfirm = { paid = it })
            }
        }
        rule.onNode(hasSetTextAction() and hasText("Amount (RM)")).performTextReplacement("50")
        // 50 paid against 21.4 due gives 50 − 21.4 = 28.60, shown as change.
        rule.onNodeWithText("Change RM 28.60").assertExists()
        rule.onNodeWithText("Save").performClick()
        // The saved cash line carries only the 21.4 due, not the 50 typed, so the change is never
        // recorded as paid.
        assertEquals(listOf(PaymentLine("CASH", 21.4, "")), paid)
    }
}
