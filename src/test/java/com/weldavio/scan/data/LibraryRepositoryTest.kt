/*
 * Exercises LibraryRepository against the application's real storage root. The tests cover sender
 * matching and key learning on filing, how moves, renames and deletes change both the library
 * snapshot and folders on disk, and JSON persistence, including recovery from a broken index. The
 * file helper always files a one-page letter titled "Brief", and sender re-reads the current
 * snapshot each time, so it sees every later change.
 */
package com.weldavio.scan.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.ScanApp
import com.weldavio.scan.engine.Analysis
import com.weldavio.scan.engine.DocType
import com.weldavio.scan.pageImage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryRepositoryTest {

    private val app = ApplicationProvider.getApplicationContext<ScanApp>()
    private val repo = app.repository
    private val root get() = app.storage.root

    /**
     * The into parameter lets the recovery test file into a second repository instance instead of
     * the application's.
     */
    private fun file(name: String, vararg keys: String, into: LibraryRepository = repo) = runBlocking {
        val analysis = Analysis(null, name, name, "Brief", DocType.LETTER, System.currentTimeMillis(), keys.toSet(), "")
        into.addDocument(listOf(pageImage(File.createTempFile("page", ".jpg"))), analysis)
    }

    private fun sender(id: String) = repo.library.value.sender(id)

    @Test
    fun filingMatchesNearIdenticalNamesAndLearnsKeys() {
        // The all-caps name is stored in mixed case with "GmbH", and the page lands in a folder
        // named after the stored name.
        val (a, d1) = file("MUSTERMANN HANDEL GMBH", "100200")
        assertEquals("Mustermann Handel GmbH" to setOf("100200"), a.name to a.keys)
        assertTrue(File(d1.pages.single()).path.startsWith("$root/Mustermann Handel GmbH/"))
        // The same name without the legal form matches the existing sender.
        assertEquals(a.id, file("Mustermann Handel").first.id)
        // A similar but different name is a new sender; a key another sender holds is blocked.
        val (b, _) = file("Mustermann Handwerk", "100200", "300400")
        assertNotEquals(a.id, b.id)
        assertEquals(setOf("300400"), b.keys)
        // The shared key stays with the first sender, is not given to the second, and is reported
        // as blocked.
        assertEquals(setOf("100200"), repo.blockedKeys())
        assertEquals(setOf("100200"), sender(a.id)!!.keys)
    }

    @Test
    fun moveRenameAndDelete() = runBlocking {
        val (a, d1) = file("Alpha Verlag", "111222")
        val (b, d2) = file("Beta Bank", "333444")
        // Move to an existing folder: keys go along, the emptied sender and its folder go away.
        assertEquals(a.id, repo.moveDocument(d2.id, a.id, null)!!.id)
        assertEquals(setOf("111222", "333444"), sender(a.id)!!.keys)
        assertNull(sender(b.id))
        assertFalse(File(root, "Beta Bank").exists())
        val moved = repo.library.value.document(d2.id)!!
        assertTrue(File(moved.pages.single()).isFile && moved.dirPath.startsWith("$root/Alpha Verlag/"))
        // Move to a new folder.
        val c = repo.moveDocument(d2.id, null, "Gamma")!!
        assertEquals("Gamma" to setOf("333444"), c.name to c.keys)
        // Moving the document on takes its key with it, leaving the first sender with only its
        // own.
        assertEquals(setOf("111222"), sender(a.id)!!.keys)
        // Rename a folder and a document: both move on disk.
        repo.renameSender(a.id, "Alpha Medien")
        // The slash cannot appear in a folder name, so the folder ends with "2024-25" while the
        // title keeps the original text.
        repo.renameDocument(d1.id, "Vertrag 2024/25")
        val renamed = repo.library.value.document(d1.id)!!
        assertTrue(renamed.dirPath.startsWith("$root/Alpha Medien/") && renamed.dirPath.endsWith(" Vertrag 2024-25"))
        assertTrue(File(renamed.pages.single()).isFile)
        assertFalse(File(root, "Alpha Verlag").exists())
        // The sender's former name is kept as an alias.
        assertTrue("Alpha Verlag" in sender(a.id)!!.aliases)
        // Deleting the last document removes its sender and folder.
        repo.deleteDocument(d2.id)
        assertNull(sender(c.id))
        assertFalse(File(root, "Gamma").exists())
    }

    @Test
    fun libraryRoundTripsThroughJsonAndReloads() = runBlocking {
        file("Alpha Verlag", "111222")
        file("Beta Bank", "111222", "555666")
        val (_, doc) = file("", "777888")
        // A PDF path is set so the round trip also covers that optional field.
        repo.setPdf(doc.id, "${doc.dirPath}/Brief.pdf")
        val library = repo.library.value
        assertEquals(library, LibraryJson.decode(LibraryJson.encode(library)))
        // A new repository reads the index back from disk and must produce an equal library.
        assertEquals(library, LibraryRepository(app, app.storage).library.value)
        assertTrue(library.senders.single { it.isInbox }.keys.isEmpty())
        // An unreadable index starts an empty library, and the next save keeps the old index aside.
        File(app.filesDir, "library.json").writeText("{\"senders\": [")
        val fresh = LibraryRepository(app, app.storage)
        assertTrue(fresh.library.value.documents.isEmpty())
        file("Delta", into = fresh)
        // Some file in the app's files directory must still hold the broken text, meaning the save
        // moved it aside instead of overwriting it.
        assertTrue(app.filesDir.listFiles()!!.any { it.isFile && it.readText() == "{\"senders\": [" })
    }
}
