// Stand-in for ML Kit's on-device text recognition (it runs only on a device): runs Debian's
// `tesseract` (eng+deu, TSV output) on the image file and returns its lines with their pixel boxes.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
