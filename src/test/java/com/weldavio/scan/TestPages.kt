/*
 * Test helpers shared by several tests: pageImage draws a blank white JPEG, and fileDocument
 * stages that many such pages in temp files and files them through the running application's
 * repository with a fixed analysis.
 */
package com.weldavio.scan

import androidx.test.core.app.ApplicationProvider
import com.weldavio.scan.data.Document
import com.weldavio.scan.data.Sender
import com.weldavio.scan.engine.Analysis
import com.weldavio.scan.engine.DocType
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking

/** Writes a blank white JPEG page of the given size. */
fun pageImage(file: File, width: Int = 400, height: Int = 560): File {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, width, height); dispose() }
    ImageIO.write(image, "jpg", file)
    return file
}

/** Files a document with blank pages through the app's own repository. */
fun fileDocument(
    sender: String,
    title: String,
    text: String = "",
    type: DocType = DocType.LETTER,
    pages: Int = 1,
): Pair<Sender, Document> {
    val app = ApplicationProvider.getApplicationContext<ScanApp>()
    // Each page gets its own temp file; pages = 0 stages an empty list.
    val staged = List(pages) { pageImage(File.createTempFile("page", ".jpg")) }
    // The date is the current time and the key set is empty, so the filed sender learns no keys
    // from this document.
    val analysis = Analysis(null, sender, sender, title, type, System.currentTimeMillis(), emptySet(), text)
    // This blocks the test thread until the repository has finished filing and returns its sender
    // and document.
    return runBlocking { app.repository.addDocument(staged, analysis) }
}
