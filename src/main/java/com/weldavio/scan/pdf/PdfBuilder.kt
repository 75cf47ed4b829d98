/*
 * Writes the PDF in one pass, recording each object's starting byte offset for the closing
 * cross-reference table. Object numbering is fixed: catalog 1, page tree 2, then for page i its
 * page, content stream and image at 3+3i, 4+3i and 5+3i. The Kids list, each page's references and
 * the offsets array all depend on that numbering.
 */
package com.weldavio.scan.pdf

import java.io.BufferedOutputStream
import java.io.File
import java.util.Locale

/**
 * Writes a PDF with one page per JPEG page image. Each image is embedded as it is (DCTDecode) on a
 * page of A4 width whose height follows the image's aspect ratio.
 */
object PdfBuilder {

    /**
     * A4 width in points. Each page's height is scaled by h / w of its image, so a 1000×1414 image
     * gives 595.28 * 1414 / 1000 = 841.73.
     */
    private const val PAGE_WIDTH = 595.28f

    fun build(pages: List<File>, target: File) {
        // Objects: 1 catalog, 2 page tree, then per page: page, content stream, image.
        val offsets = LongArray(2 + 3 * pages.size)
        BufferedOutputStream(target.outputStream()).use { out ->
            var pos = 0L
            fun put(bytes: ByteArray) {
                out.write(bytes)
                pos += bytes.size
            }
            // ISO-8859-1 writes one byte per char, which keeps pos and each stream's /Length equal
            // to the bytes actually written.
            fun text(s: String) = put(s.toByteArray(Charsets.ISO_8859_1))
            fun obj(n: Int, body: String) {
                offsets[n - 1] = pos
                text("$n 0 obj\n$body\nendobj\n")
            }

            text("%PDF-1.4\n")
            obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
            val kids = pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }
            obj(2, "<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
            pages.forEachIndexed { i, file ->
                val n = 3 + 3 * i
                val jpeg = file.readBytes()
                val (w, h, components) = jpegFrame(jpeg)
                val size = "%.2f %.2f".format(Locale.ROOT, PAGE_WIDTH, PAGE_WIDTH * h / w)
                obj(n, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $size] " +
                    "/Resources << /XObject << /Im0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
                // Replacing the space in "W H" gives the matrix "W 0 0 H 0 0", which scales the
                // unit-square image to fill the page, for example "q 595.28 0 0 841.73 0 0 cm /Im0
                // Do Q".
                val draw = "q ${size.replace(" ", " 0 0 ")} 0 0 cm /Im0 Do Q"
                obj(n + 1, "<< /Length ${draw.length} >>\nstream\n$draw\nendstream")
                val space = when (components) { 1 -> "DeviceGray"; 4 -> "DeviceCMYK"; else -> "DeviceRGB" }
                // The image object is written without obj because its stream body is raw JPEG
                // bytes; slot n+1 of offsets belongs to object n+2.
                offsets[n + 1] = pos
                text("${n + 2} 0 obj\n<< /Type /XObject /Subtype /Image /Width $w /Height $h " +
                    "/ColorSpace /$space /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n")
                put(jpeg)
                text("\nendstream\nendobj\n")
            }
            val xref = pos
            // Each entry is exactly 20 bytes, as the format requires, and entry 0 heads the free
            // list, so the table holds one more entry than offsets.
            text("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { text("%010d 00000 n \n".format(Locale.ROOT, it)) }
            text("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        }
    }

    /** Width, height and colour components from the JPEG's start-of-frame segment. */
    private fun jpegFrame(b: ByteArray): Triple<Int, Int, Int> {
        fun u16(i: Int) = (b[i].toInt() and 0xFF shl 8) or (b[i + 1].toInt() and 0xFF)
        var i = 2
        while (i + 9 < b.size && b[i] == 0xFF.toByte()) {
            val marker = b[i + 1].toInt() and 0xFF
            // Frame headers are C0..CF except C4, C8 and CC. In a frame header, height, width and
            // component count sit 5, 7 and 9 bytes past the marker. Any other segment is skipped
            // by its length field, which does not count the two marker bytes.
            when {
                marker == 0xFF -> i++ // fill byte
                marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC ->
                    return Triple(u16(i + 7), u16(i + 5), b[i + 9].toInt() and 0xFF)
                else -> i += 2 + u16(i + 2)
            }
        }
        // Reached when the bytes run out or a byte where a marker should be is not 0xFF.
        throw IllegalArgumentException("Not a JPEG image")
    }
}
