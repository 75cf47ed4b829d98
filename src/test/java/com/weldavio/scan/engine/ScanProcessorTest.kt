/*
 * End-to-end tests on rendered page images. scan draws text with AWT onto a white page, saves it
 * as JPEG or PNG and returns a file URI. The first test checks OCR text and boxes, then runs the
 * full processor and builds a PDF from the filed page; the second files a blank PNG.
 */
package com.weldavio.scan.engine

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.ScanApp
import com.weldavio.scan.pdf.PdfBuilder
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScanProcessorTest {

    private val app = ApplicationProvider.getApplicationContext<ScanApp>()

    /** A page scanned at 150 dpi: the first line set large, the others as body text (baselines at y). */
    private fun scan(vararg lines: Pair<Int, String>, format: String = "jpg"): Uri {
        // 1240 × 1754 px is A4 at 150 dpi: 210 mm / 25.4 × 150 ≈ 1240 and 297 mm / 25.4 × 150 ≈
        // 1754.
        val image = BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 1240, 1754)
            color = Color.BLACK
            lines.forEachIndexed { i, (y, text) ->
                font = Font(Font.SANS_SERIF, if (i == 0) Font.BOLD else Font.PLAIN, if (i == 0) 48 else 24)
                drawString(text, 100, y)
            }
            dispose()
        }
        // The file extension doubles as the ImageIO format name, "jpg" or "png".
        return Uri.fromFile(File.createTempFile("scan", ".$format").also { ImageIO.write(image, format, it) })
    }

    @Test
    fun filesALetterUnderItsSender() = runBlocking {
        val lines = arrayOf(
            130 to "Finanzamt Bonn-Innenstadt",
            330 to "Finanzamt Bonn-Innenstadt · Welschnonnenstr. 15 · 53111 Bonn",
            390 to "Herrn Max Mustermann", 420 to "Musterweg 1", 450 to "53113 Bonn",
            540 to "Datum: 12.03.2024",
            600 to "Steuernummer: 205/123/45678",
            680 to "Betreff: Bescheid über Einkommensteuer 2023",
            760 to "Sehr geehrter Herr Mustermann,",
            800 to "gegen diesen Bescheid ist der Einspruch zulässig.",
        )
        val uri = scan(*lines)
        // OCR: every line in reading order, each with its box in pixels.
        val ocr = OcrEngine(app).read(File(uri.path!!))
        assertEquals(1754f, ocr.height)
        // The return address line's middle dots come back as other marks, so only its box is checked.
        assertEquals(lines.map { it.second } - lines[1].second, ocr.lines.map { it.text } - ocr.lines[1].text)
        // zip pairs OCR line i with drawn line i, so this relies on the OCR returning the lines in
        // drawing order.
        ocr.lines.zip(lines).forEach { (line, drawn) ->
            val y = drawn.first
            assertTrue(line.toString(), line.top in y - 40..y - 10 && line.bottom in y..y + 10)
            // Left edges lie near the drawing origin at x = 100, and every line is wider than 10
            // px per character.
            assertTrue(line.toString(), line.left in 95..110 && line.right > line.left + 10 * line.text.length)
        }

        val (sender, doc) = app.processor.process(listOf(uri))
        assertEquals("Finanzamt Bonn-Innenstadt", sender.name)
        assertEquals("Bescheid über Einkommensteuer 2023" to DocType.NOTICE, doc.title to doc.type)
        assertEquals("2024-03-12", SimpleDateFormat("yyyy-MM-dd").format(Date(doc.date)))
        // The tax number "205/123/45678" is kept as digits only, and the new sender learns it.
        assertEquals(setOf("20512345678"), doc.keys)
        assertEquals(doc.keys, sender.keys)
        // Documents are filed under the sender's folder in a subfolder named by date and title,
        // with pages numbered from page_01.
        val folder = "Finanzamt Bonn-Innenstadt/2024-03-12 Bescheid über Einkommensteuer 2023"
        val page = File(app.storage.root, "$folder/page_01.jpg")
        assertEquals(listOf(page.absolutePath), doc.pages)
        assertTrue(page.isFile)

        // PDF: the page JPEG embedded as it is; the xref table points at every object.
        val pdfFile = File(doc.dirPath, "Bescheid.pdf")
        PdfBuilder.build(doc.pages.map(::File), pdfFile)
        val pdf = pdfFile.readText(Charsets.ISO_8859_1)
        // The image dictionary must carry the page's pixel size and RGB colour space, and the file
        // must end with the EOF marker.
        assertTrue("/Width 1240 /Height 1754 /ColorSpace /DeviceRGB" in pdf && pdf.endsWith("%%EOF\n"))
        // ISO-8859-1 maps each byte to one char, so finding the JPEG bytes as a substring shows
        // the image is embedded without re-encoding.
        assertTrue(pdf.contains(String(page.readBytes(), Charsets.ISO_8859_1)))
        // The number after the last "startxref" is the byte offset of the xref table, and because
        // of the one-byte charset it is also a string index.
        val xref = pdf.substringAfterLast("startxref\n").trim().removeSuffix("%%EOF").trim().toInt()
        val offsets = pdf.substring(xref).lines().subList(3, 8).map { it.take(10).toInt() }
        offsets.forEachIndexed { i, at -> assertTrue(pdf.startsWith("${i + 1} 0 obj", at)) }
    }

    @Test
    fun aPngPageWithoutTextGoesToUnsortedAsJpeg() = runBlocking {
        // No lines are drawn, so the page carries no text to read.
        val (sender, doc) = app.processor.process(listOf(scan(format = "png")))
        assertTrue(sender.isInbox)
        assertEquals("Unsorted" to "", sender.name to doc.text)
        val page = File(doc.pages.single())
        // The page sits in a document folder inside the inbox folder.
        assertEquals(File(app.storage.root, "Unsorted"), page.parentFile!!.parentFile)
        // FF D8 is the JPEG start-of-image marker, so the PNG input was stored as JPEG; the mask
        // turns signed bytes into 0 to 255.
        assertEquals(listOf(0xFF, 0xD8), page.readBytes().take(2).map { it.toInt() and 0xFF })
    }
}
