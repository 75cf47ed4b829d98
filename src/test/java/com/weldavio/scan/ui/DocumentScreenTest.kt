/*
 * Compose UI tests of the document screen, run through the real MainActivity. Each test files a
 * document with fileDocument, opens it from the home screen, then drives a single action and
 * checks both the repository snapshot and the files on disk. await polls with waitForIdle so the
 * app's coroutines keep running, and setUp makes storage reachable to other apps through a
 * FileProvider.
 */
package com.weldavio.scan.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.R
import com.weldavio.scan.ScanApp
import com.weldavio.scan.data.Document
import com.weldavio.scan.engine.DocType
import com.weldavio.scan.fileDocument
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DocumentScreenTest {

    @get:Rule
    val rule = mainActivityRule()

    private val app get() = ApplicationProvider.getApplicationContext<ScanApp>()

    /** Page files and PDFs must be reachable through the FileProvider here. */
    @Before
    fun setUp() = shareableStorage()

    /**
     * This formats the string the same way the UI does, so texts can be found by resource id.
     */
    private fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * This returns the first non-null value of get within 10 seconds; otherwise waitUntil fails
     * the test.
     */
    private fun <T : Any> await(get: () -> T?): T {
        var value: T? = null
        // Idling runs the app's pending coroutines, as a node lookup would.
        rule.waitUntil(10_000) { rule.waitForIdle(); value = get(); value != null }
        return value!!
    }

    /**
     * This matches by substring and takes the first matching node.
     */
    private fun awaitText(text: String) = await {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().firstOrNull()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * This reads the current snapshot, so it returns null once the document is deleted.
     */
    private fun current(id: String): Document? = app.repository.library.value.document(id)

    /** Files a document, then opens it from the home screen's recent list as a user would. */
    private fun open(sender: String, title: String, text: String = "", pages: Int = 1): Document {
        // The type is always INVOICE, and showsDetailsCopiesTextAndOpensSenderFolder scrolls to
        // that label.
        val doc = fileDocument(sender, title, text, DocType.INVOICE, pages).second
        awaitText(title)
        click(title)
        // The page indicator for page 1 shows that the document screen is open.
        awaitText(str(R.string.page_of, 1, pages))
        return doc
    }

    @Test
    fun showsDetailsCopiesTextAndOpensSenderFolder() {
        open("Stadtwerke", "Bill", "Meter 4711", pages = 2)
        // The scrollable container is found as the one holding the page indicator; it is scrolled
        // until the type label is in view.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(str(R.string.page_of, 1, 2))))
            .performScrollToNode(hasText(str(R.string.type_invoice)))

        rule.onNodeWithContentDescription(str(R.string.recognized_text)).performClick()
        rule.onNodeWithText("Meter 4711").assertExists()
        click(str(R.string.copy))
        awaitText(str(R.string.copied))
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Meter 4711", clip.getItemAt(0).text.toString())

        // The sender name leads to its folder, which shows a count of one document.
        click("Stadtwerke")
        awaitText(app.resources.getQuantityString(R.plurals.document_count, 1, 1))
    }

    @Test
    fun renameRenamesFolderOnDisk() {
        val doc = open("Bank", "Old")
        rule.onNodeWithContentDescription(str(R.string.rename)).performClick()
        // The rename dialog's field is the only node that accepts text.
        rule.onNode(hasSetTextAction()).performTextReplacement("Statement May")
        click(str(R.string.save))
        // The rename finishes after the click, so this waits until the snapshot carries the new
        // title.
        val renamed = await { current(doc.id)?.takeIf { it.title == "Statement May" } }
        // The document folder is renamed on disk too, and its old path is gone.
        assertTrue(File(renamed.dirPath).name.endsWith(" Statement May"))
        assertTrue(File(renamed.pages[0]).exists())
        assertFalse(File(doc.dirPath).exists())
    }

    @Test
    fun moveToNewFolder() {
        val doc = open("Insurer", "Policy")
        rule.onNodeWithContentDescription(str(R.string.more)).performClick()
        click(str(R.string.move_to_folder))
        click(str(R.string.new_folder))
        rule.onNode(hasSetTextAction()).performTextReplacement("Archive")
        click(str(R.string.move))
        // The confirmation message names the new folder.
        awaitText(str(R.string.moved_to, "Archive"))
        val moved = current(doc.id)!!
        assertEquals("Archive", app.repository.library.value.sender(moved.senderId)!!.name)
        assertTrue(File(moved.pages[0]).exists())
        // The old sender folder is removed because the move emptied it.
        assertFalse(File(doc.dirPath).parentFile!!.exists())
    }

    @Test
    fun deleteAfterConfirmLeavesAndDropsEmptiedFolder() {
        val doc = open("Gym", "Membership")
        rule.onNodeWithContentDescription(str(R.string.more)).performClick()
        // The first Delete opens the confirmation, and the second, with the same label, confirms
        // it.
        click(str(R.string.delete))
        rule.onNodeWithText(str(R.string.delete_document_q)).assertExists()
        click(str(R.string.delete))
        rule.waitUntil(10_000) { current(doc.id) == null }
        assertFalse(File(doc.dirPath).parentFile!!.exists())
        // With the only document gone, the app returns home to the empty state.
        awaitText(str(R.string.empty_title))
    }

    @Test
    fun pdfIsMadeOnceAndOfferedToViewer() {
        val viewer = installPdfViewer()
        // With this set, Robolectric fails startActivity when no activity resolves the intent,
        // which the app must handle at the end of this test.
        shadowOf(app).checkActivities(true)
        val doc = open("Landlord", "Lease", pages = 2)

        click(str(R.string.convert_to_pdf))
        // nextStartedActivity stays null until the app has started the viewer, so it is polled.
        val view = await { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The PDF is shared as a content URI, not as a file path.
        assertEquals("content", view.data!!.scheme)
        val pdf = File(current(doc.id)!!.pdfPath!!)
        // The PDF is stored in the document's folder and named after its title.
        assertEquals(File(doc.dirPath, "Lease.pdf"), pdf)
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())

        // Made once: the button now opens it, and without a viewer the app says so.
        shadowOf(app.packageManager).removeActivity(viewer)
        // After creation the button opens the stored PDF; with the viewer gone, the start fails
        // and the app shows a message.
        click(str(R.string.open_pdf))
        awaitText(str(R.string.no_app_to_open))
    }

    @Test
    fun shareOffersPageImages() {
        open("Clinic", "Findings", pages = 2)
        rule.onNodeWithContentDescription(str(R.string.share)).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        // Sharing goes through a chooser that wraps the send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("image/jpeg", send.type)
        // The read grant lets the receiving app open the content URIs.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("content", "content"), uris.map { it.scheme })
        // Two pages give two URIs, and the second ends in the two-digit page name.
        assertTrue(uris[1].path!!.endsWith("/page_02.jpg"))
    }
}
