// Stand-in for ML Kit's on-device text recognition (it runs only on a device): runs Debian's
// `tesseract` (eng+deu, TSV output) on the image file and returns its lines with their pixel boxes.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
