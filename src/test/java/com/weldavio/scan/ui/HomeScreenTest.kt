/*
 * Tests of the home screen in a fresh MainActivity: the header, the empty state and the version
 * line on start; recent documents and folders with their counts once documents are filed; and
 * search that requires every term to match.
 */
package com.weldavio.scan.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.R
import com.weldavio.scan.fileDocument
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Strings come from the activity's resources so they match what the screen renders.
     */
    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    @Test
    fun startShowsHeaderEmptyStateAndVersion() {
        rule.onNodeWithText("WeldaVio Scan").assertIsDisplayed()
        rule.onNodeWithText(s(R.string.tagline)).assertIsDisplayed()
        rule.onNodeWithText(s(R.string.empty_title)).assertIsDisplayed()
        // The version line is at the end of the list and only shows after scrolling.
        rule.onNodeWithText(s(R.string.version, "1.0")).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun listsRecentDocumentsAndFolders() {
        val (sender, _) = fileDocument("Stadtwerke Berlin", "Stromrechnung", pages = 2)
        // An empty sender name files the note into the Unsorted folder.
        fileDocument("", "Notiz")
        rule.onNodeWithText(s(R.string.empty_title)).assertDoesNotExist()
        rule.onNodeWithText("Stromrechnung").assertIsDisplayed()
        rule.onNodeWithText("Notiz").assertIsDisplayed()
        rule.onNodeWithText(sender.name).performScrollTo().assertIsDisplayed()
        rule.onNodeWithText(s(R.string.unsorted)).performScrollTo().assertIsDisplayed()
        val one = rule.activity.resources.getQuantityString(R.plurals.document_count, 1, 1)
        // Both folders hold one document each, so the "1 document" text appears twice.
        rule.onAllNodesWithText(one).assertCountEquals(2)
        rule.onNodeWithText(sender.name).performClick()
        val pages = rule.activity.resources.getQuantityString(R.plurals.page_count, 2, 2)
        // Inside the folder, the document count and the page count are shown joined by a comma.
        rule.onNodeWithText("$one, $pages").assertIsDisplayed()
    }

    @Test
    fun searchFindsByEveryTermAndClears() {
        fileDocument("Finanzamt", "Steuerbescheid", text = "Einkommensteuer 2023 festgesetzt")
        fileDocument("Vodafone", "Handyrechnung", text = "Mobilfunk 2023")
        val field = rule.onNode(hasSetTextAction())
        // Both terms must occur: "einkommen" matches "Einkommensteuer" regardless of case, while
        // the phone bill only contains "2023".
        field.performTextInput("2023 einkommen")
        rule.onNodeWithText("Steuerbescheid").assertIsDisplayed()
        rule.onNodeWithText("Handyrechnung").assertDoesNotExist()
        // "kuendigung" occurs in neither document, so the list is empty.
        field.performTextReplacement("2023 kuendigung")
        rule.onNodeWithText("No results").assertIsDisplayed()
        // Clearing the query brings back the full list.
        rule.onNodeWithContentDescription(s(R.string.clear)).performClick()
        rule.onNodeWithText("No results").assertDoesNotExist()
        rule.onNodeWithText("Handyrechnung").assertIsDisplayed()
    }
}
