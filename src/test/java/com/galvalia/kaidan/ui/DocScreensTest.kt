/*
 * Drives the cash sale, invoice and list screens in demo mode, from the login screen through home
 * to the screen under test. The order-0 rule clears the session, sets English and resets install
 * state before the compose rule launches MainActivity, so each test starts at login. Each test
 * logs in with fromHome, then adds items by code, barcode or picture tile and checks totals,
 * validation messages or list filters through the shared waitText helper, which also moves the
 * compose and looper clocks.
 */
package com.galvalia.kaidan.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvalia.kaidan.Installed
import com.galvalia.kaidan.KaidanApp
import com.galvalia.kaidan.MainActivity
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.annotation.Config

/** Document list, editor and detail in demo mode, driven from the app's start. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DocScreensTest {
    /**
     * A getter, so each use reads the current application instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<KaidanApp>()

    @get:Rule(order = 0) val fresh = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                runBlocking { app.container.session.clear() }
                I18n.set(Lang.EN)
                Installed.set(0)   // a fresh install, inside the trial
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(t: String) = rule.waitText(t)
    private fun field(label: String) = rule.field(label)

    /** Logs in to demo mode and presses home's "New" or "List" of a card (CS, IV, SO, OR in order). */
    private fun fromHome(button: String, card: Int) {
        waitText("User ID")
        // Demo credentials; the password's value is not checked beyond being typed in.
        field("User ID").performTextReplacement("demo")
        field("Password").performTextInput("x")
        rule.onNodeWithText("Log in").performClick()
        waitText("Recent documents")
        // card indexes the buttons in home's order: 0 cash sale, 1 invoice, 2 sales order, 3
        // receipt.
        rule.onAllNodesWithText(button)[card].performClick()
    }

    private fun addItem(code: String) {
        field("Item code / barcode").performTextInput(code)
        rule.onNodeWithContentDescription("Add").performClick()
    }

    @Test fun cashSaleWithTwoItemsIsSavedAndShown() {
        fromHome("New", 0)
        waitText("New Cash Sale")
        // Item A001 costs 1.20; the sugar added by barcode then brings the total to 4.05, so it
        // costs 2.85.
        addItem("A001")
        waitText("Total RM 1.20")
        addItem("9556003000013")   // sugar, by its barcode
        waitText("Total RM 4.05")
        rule.onNodeWithText("Save").performClick()
        // The new document takes the number after the two demo cash sales the list test finds.
        waitText("Cash Sale CS-000003")
        waitText("Mineral Water 500ml")
        waitText("Total RM 4.05")
    }

    @Test fun pictureModeTilesAddItems() {
        fromHome("New", 0)
        waitText("New Cash Sale")
        // With picture mode off the editor shows no item tiles.
        rule.onNodeWithText("Mineral Water 500ml", substring = true).assertDoesNotExist()   // no tiles while picture mode is off
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        waitText("Picture mode")
        rule.onNodeWithText("Picture mode").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        // Opens a new cash sale again so the editor picks up the changed setting.
        rule.onAllNodesWithText("New")[0].performClick()
        waitText("M1")   // Milo 1kg: initials, as the demo items have no photo
        tapTile("Mineral Water 500ml")
        waitText("Total RM 1.20")
        tapTile("Mineral Water 500ml")
        tapTile("Gula Pasir")
        // Two waters at 1.20 plus sugar at 2.85: 2.40 + 2.85 = 5.25.
        waitText("Total RM 5.25")
        waitText("RM 2.40")   // the second tap counted on the same line
    }

    private fun tapTile(name: String) {
        val tile = hasClickAction() and hasText(name, substring = true)
        // The tile is scrolled into view first, since it may lie below the visible part of the
        // grid.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(tile)
        rule.onNode(tile).performClick()
    }

    /**
     * Saving an invoice with nothing filled in must stop at the first check, the customer, and
     * keep the editor open after OK.
     */
    @Test fun emptyDocumentCannotBeSaved() {
        fromHome("New", 1)
        waitText("New Invoice")
        rule.onNodeWithText("Save").performClick()
        waitText("Please select a customer")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("New Invoice").assertExists()
    }

    @Test fun listSearchesAndFiltersByPeriodAndCustomer() {
        fromHome("List", 0)
        // The demo list starts with two cash sales; only CS-000002 falls on today.
        waitText("2 docs")
        rule.onNodeWithText("All dates").performClick()
        rule.onNodeWithText("Today").performClick()
        waitText("1 docs")
        rule.onNodeWithText("CS-000002").assertExists()
        rule.onNodeWithText("Today").performClick()
        rule.onNodeWithText("All dates").performClick()
        waitText("2 docs")
        // The search runs after the date filter is set back to all dates, so only the text narrows
        // the list.
        field("Search doc no / customer").performTextInput("000001")
        waitText("1 docs")
        rule.onNodeWithText("CS-000001").assertExists()
        rule.onNodeWithText("CS-000002").assertDoesNotExist()
        rule.onNodeWithText("Customer").performClick()
        field("Search customer code / name").performTextInput("300-B002")
        waitText("300-B002 · Bintang Mart Enterprise")
        rule.onNodeWithText("300-B002 · Bintang Mart Enterprise").performClick()
        // That customer has no cash sales, so the customer filter empties the list.
        waitText("No documents match the filters")
    }
}
