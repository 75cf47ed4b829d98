package com.weldavio.scan.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.weldavio.scan.data.Document
import com.weldavio.scan.data.LibraryRepository
import com.weldavio.scan.data.Sender
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turns scanned page images into a filed document: stage, read, analyze, file. */
class ScanProcessor(
    private val context: Context,
    private val repository: LibraryRepository,
    private val ocr: OcrEngine,
) {

    /** Files [pages] (content or file Uris of page images) and returns the sender and the new document. */
    suspend fun process(pages: List<Uri>): Pair<Sender, Document> = withContext(Dispatchers.IO) {
        val staged = pages.map(::stage)
        val analysis = DocumentAnalyzer.analyze(
            staged.map { ocr.read(it) },
            repository.knownSenders(),
            repository.blockedKeys(),
        )
        repository.addDocument(staged, analysis)
    }

    /** Copies a page to a staging JPEG in the cache; other image formats are re-encoded as JPEG. */
    private fun stage(uri: Uri): File {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw FileNotFoundException(uri.toString())
        val dir = File(context.cacheDir, "staging").apply { mkdirs() }
        val file = File.createTempFile("page_", ".jpg", dir)
        if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
            file.writeBytes(bytes)
        } else {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw IllegalArgumentException("Not an image: $uri")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        return file
    }
}
