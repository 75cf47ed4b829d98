// Stand-in for ML Kit's on-device text recognition (it runs only on a device): runs Debian's
// `tesseract` (eng+deu, TSV output) on the image file and returns its lines with their pixel boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect

/** Recognized text: blocks of lines. */
class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)

    class Line internal constructor(val text: String, val boundingBox: Rect?)
}
