/*
 * Opens a folder from the home list, renames it after checking that a blank name cannot be saved,
 * and confirms that the document's folder moved on disk. It then deletes the folder through its
 * confirmation dialog and expects an empty library, the empty home screen and no folder left on
 * disk.
 */
package com.weldavio.scan.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.R
import com.weldavio.scan.ScanApp
import com.weldavio.scan.fileDocument
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FolderScreenTest {
    @get:Rule
    val rule = mainActivityRule()

    @Test
    fun renameThenDeleteFolderAndLeave() {
        val app = ApplicationProvider.getApplicationContext<ScanApp>()
        val (sender, doc) = fileDocument("Stadtwerke", "Strom")
        // The folder list lies below the recent documents, so it is scrolled into view first.
        rule.onNodeWithText(sender.name).performScrollTo().performClick()
        rule.onNodeWithContentDescription(app.getString(R.string.rename)).performClick()
        val field = rule.onNode(hasSetTextAction())
        // A name of only a space counts as empty, so Save stays disabled.
        field.performTextReplacement(" ")
        rule.onNodeWithText(app.getString(R.string.save)).assertIsNotEnabled()
        field.performTextReplacement("Energie Nord")
        rule.onNodeWithText(app.getString(R.string.save)).performClick()
        rule.waitUntil { app.repository.library.value.sender(sender.id)?.name == "Energie Nord" }
        val moved = app.repository.library.value.document(doc.id)!!
        // The document's folder now sits inside a folder named after the new sender name.
        assertEquals("Energie Nord", File(moved.dirPath).parentFile!!.name)

        rule.onNodeWithContentDescription(app.getString(R.string.delete)).performClick()
        rule.onNodeWithText(app.getString(R.string.delete_folder_q)).assertIsDisplayed()
        rule.onNodeWithText(app.getString(R.string.delete)).performClick()
        // Deleting the folder also removes its document, and with it the only sender.
        rule.waitUntil { app.repository.library.value.senders.isEmpty() }
        rule.onNodeWithText(app.getString(R.string.empty_title)).assertIsDisplayed()
        assertFalse(File(moved.dirPath).exists())
    }
}
