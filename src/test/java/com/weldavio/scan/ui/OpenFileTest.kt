/*
 * Checks that openFile returns false while no activity can view a PDF, and true once a viewer is
 * installed. The started intent must carry the PDF type, the read-permission grant and the
 * new-task flag.
 */
package com.weldavio.scan.ui

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.ScanApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OpenFileTest {
    @Test
    fun opensInViewerAppOnlyWhenOneIsInstalled() {
        val app = ApplicationProvider.getApplicationContext<ScanApp>()
        // Needed before creating the file so the FileProvider can hand out a Uri for it.
        shareableStorage()
        val pdf = File(app.storage.root, "Letter.pdf").apply { writeText("%PDF-1.4") }
        // With activity checking on, starting an intent that no activity matches fails, which is
        // how openFile returns false here.
        shadowOf(app).checkActivities(true)
        assertFalse(openFile(app, pdf, "application/pdf"))

        installPdfViewer()
        assertTrue(openFile(app, pdf, "application/pdf"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("application/pdf", started.type)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking keeps the check true when openFile sets further flags.
        assertEquals(flags, started.flags and flags)
        // The viewer reads the file through the FileProvider's content Uri.
        assertEquals("%PDF-1.4", app.contentResolver.openInputStream(started.data!!)!!.reader().readText())
    }
}
