/*
 * Runs ML Kit Latin text recognition on an image file and turns the result into an OcrPage of
 * trimmed lines with bounding boxes, ordered by top edge and then by left edge. The recognizer
 * client is built once and reused for every later call.
 */
package com.weldavio.scan.engine

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * On-device text recognition via ML Kit. If recognition fails, [read]
 * logs the error and returns an empty page; a cancelled caller is cancelled, not handed a page.
 */
class OcrEngine(private val context: Context) {

    private companion object {
        const val TAG = "OcrEngine"
    }

    /**
     * Built on the first read call, then shared by later calls.
     */
    private val recognizer: TextRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    suspend fun read(file: File): OcrPage = try {
        val image = InputImage.fromFilePath(context, Uri.fromFile(file))
        val text = recognizer.process(image).await()
        // Lines with no bounding box, or blank after trimming, are dropped. Sorting uses the exact
        // top edge, so a line at top 101 follows one at top 100 even when it lies further left.
        val lines = text.textBlocks
            .flatMap { block -> block.lines.mapNotNull { line ->
                val box = line.boundingBox ?: return@mapNotNull null
                val str = line.text.trim()
                if (str.isEmpty()) return@mapNotNull null
                OcrLine(str, box.top, box.bottom, box.left, box.right)
            } }
            .sortedWith(compareBy({ it.top }, { it.left }))
        OcrPage(lines, image.width.coerceAtLeast(1), image.height.coerceAtLeast(1))
    } catch (e: CancellationException) {
        // Rethrown so the generic catch below can't turn cancellation into an empty page.
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "Text recognition failed for ${file.name}", e)
        OcrPage.EMPTY
    }
}
