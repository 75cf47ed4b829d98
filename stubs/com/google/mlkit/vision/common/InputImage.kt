// Stand-in for ML Kit's on-device text recognition (it runs only on a device): runs Debian's
// `tesseract` (eng+deu, TSV output) on the image file and returns its lines with their pixel boxes.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException

/** An image file and its size in pixels. */
class InputImage private constructor(internal val file: File, val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val file = File(uri.path ?: throw IOException("No file path: $uri"))
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth <= 0) throw IOException("Cannot decode $uri")
            return InputImage(file, bounds.outWidth, bounds.outHeight)
        }
    }
}
