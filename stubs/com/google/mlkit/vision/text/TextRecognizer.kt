// Stand-in for ML Kit's on-device text recognition (it runs only on a device): runs Debian's
// `tesseract` (eng+deu, TSV output) on the image file and returns its lines with their pixel boxes.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import kotlin.concurrent.thread

class TextRecognizer internal constructor() {

    /** Recognizes the text of [image] on a background thread. */
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        thread(isDaemon = true, name = "tesseract") {
            try {
                source.setResult(recognize(image.file))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    private fun recognize(file: File): Text {
        val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "eng+deu", "quiet", "tsv").start()
        // Columns: level page block paragraph line word left top width height conf text; level 5 is a word.
        val words = process.inputStream.bufferedReader().readLines().map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        check(process.waitFor() == 0) { "tesseract failed on $file" }
        val blocks = words.groupBy { it[2] }.values.map { block ->
            Text.TextBlock(block.groupBy { it[3] to it[4] }.values.map { line ->
                val box = Rect()
                line.forEach { w ->
                    val (left, top, width, height) = w.subList(6, 10).map(String::toInt)
                    box.union(left, top, left + width, top + height)
                }
                Text.Line(line.joinToString(" ") { it[11].trim() }, box)
            })
        }
        return Text(blocks)
    }
}
