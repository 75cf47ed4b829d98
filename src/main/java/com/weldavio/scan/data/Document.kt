/*
 * Holds one scanned document's metadata and ordered page paths; page count and first page are
 * derived from that list.
 */
package com.weldavio.scan.data

import com.weldavio.scan.engine.DocType

/** A scanned document inside a sender folder. */
data class Document(
    val id: String,
    val senderId: String,
    val title: String,
    val type: DocType,
    val date: Long,
    val createdAt: Long,
    val dirPath: String,
    val pages: List<String>,
    val pdfPath: String? = null,
    val text: String = "",
    val detectedSender: String = "",
    val keys: Set<String> = emptySet()
) {
    val pageCount: Int get() = pages.size
    /**
     * Null when the document has no pages.
     */
    val firstPage: String? get() = pages.firstOrNull()
}
