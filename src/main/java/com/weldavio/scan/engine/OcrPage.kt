package com.weldavio.scan.engine

/** One recognized line of text and its box in pixels. */
data class OcrLine(val text: String, val top: Int, val bottom: Int, val left: Int, val right: Int) {
    val height: Float get() = (bottom - top).toFloat()
}

/**
 * One recognized page: its lines in reading order and its size. The size is kept as Float, so that
 * `line.top / page.height` is a fraction of the page.
 */
class OcrPage(val lines: List<OcrLine>, width: Int, height: Int) {
    val width: Float = width.toFloat()
    val height: Float = height.toFloat()

    val fullText: String get() = lines.joinToString("\n") { it.text }

    companion object {
        /** No text; a size of one pixel keeps the fractions finite. */
        val EMPTY = OcrPage(emptyList(), 1, 1)
    }
}
