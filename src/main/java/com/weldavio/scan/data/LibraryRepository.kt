package com.weldavio.scan.data

import android.content.Context
import android.util.Log
import com.weldavio.scan.engine.Analysis
import com.weldavio.scan.engine.KnownSender
import com.weldavio.scan.engine.TextNormalizer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The library index: a single JSON file at `files/library.json`.
 *
 * State lives in a [StateFlow] so the UI reacts to every change; all mutations
 * go through [mutate], which serialises them and writes the file through a
 * temp file and rename.
 */
class LibraryRepository(context: Context, private val storage: StorageManager) {

    private val indexFile = File(context.filesDir, "library.json")
    private val mutex = Mutex()

    /**
     * This is read synchronously during construction. A missing or unreadable index starts as an
     * empty library; an unreadable one is first renamed aside, so the next save cannot overwrite it.
     */
    private val _library = MutableStateFlow(load())
    val library: StateFlow<Library> = _library.asStateFlow()

    /** Companies the analyzer may match against (excludes the manual-review inbox). */
    fun knownSenders(): List<KnownSender> =
        _library.value.senders
            .filter { !it.isInbox }
            .map { KnownSender(it.id, it.name, it.aliases, it.keys) }

    fun blockedKeys(): Set<String> = _library.value.blockedKeys

    /** Files a capture under its sender, creating the sender (and folder) if needed. */
    suspend fun addDocument(staged: List<File>, analysis: Analysis): Pair<Sender, Document> =
        mutate { lib ->
            val now = System.currentTimeMillis()
            var current = lib

            // Resolve the sender: by stable id, then by near-identical name, else create.
            var sender = analysis.matchedSenderId?.let { current.sender(it) }
                ?: analysis.senderName.takeUnless { it.isBlank() }?.let { name ->
                    current.senders.firstOrNull {
                        // The inbox is never matched by name, and only near-identical names
                        // (similarity of at least 0.95) count.
                        !it.isInbox && TextNormalizer.similarity(it.name, name) >= 0.95
                    }
                }

            sender = when {
                sender != null -> sender
                analysis.senderName.isBlank() ->
                    current.senders.firstOrNull { it.isInbox }
                        ?: newSender(current, INBOX_FOLDER, isInbox = true)
                else -> newSender(current, analysis.senderName, isInbox = false)
            }

            // Grow the trusted key map and the raw-name alias list.
            if (!sender.isInbox) {
                val (grownSender, grownBlocked) = learnKeys(current, sender, analysis.keys)
                val aliases = grownSender.aliases +
                    listOfNotNull(analysis.detectedSender.takeIf {
                        it.isNotBlank() && it != grownSender.name
                    })
                sender = grownSender.copy(aliases = aliases, updatedAt = now)
                current = current.copy(blockedKeys = grownBlocked)
            } else {
                sender = sender.copy(updatedAt = now)
            }

            // Lay out the folder: /<Sender>/<Date Title>/page_NN.jpg
            val senderDir = File(storage.root, sender.folderName).apply { mkdirs() }
            val folderBase = TextNormalizer.safeFileName(
                "${folderDate(analysis.date)} ${analysis.title.ifBlank { analysis.type.englishName }}",
                fallback = "Document",
            )
            // A unique name keeps two captures with the same date and title from sharing a folder.
            val docDir = FileOps.uniqueDirectory(senderDir, folderBase).apply { mkdirs() }
            val pages = staged.mapIndexed { i, src ->
                val dest = File(docDir, "page_%02d.jpg".format(Locale.ROOT, i + 1))
                // If a copy throws, the library is left unchanged, but pages already copied stay
                // in docDir.
                src.copyTo(dest, overwrite = true)
                src.delete()
                dest.absolutePath
            }

            val document = Document(
                id = UUID.randomUUID().toString(),
                senderId = sender.id,
                title = analysis.title,
                type = analysis.type,
                date = analysis.date,
                createdAt = now,
                dirPath = docDir.absolutePath,
                pages = pages,
                text = analysis.text,
                detectedSender = analysis.detectedSender,
                keys = analysis.keys,
            )

            current = upsertSender(current, sender)
            current = current.copy(documents = current.documents + document)
            Triple(current, sender, document)
        }

    /** Renames a document and re-points its folder + file paths to the new title. */
    suspend fun renameDocument(documentId: String, newTitle: String) = mutate { lib ->
        val doc = lib.document(documentId) ?: return@mutate Triple(lib, Unit, Unit)
        val sender = lib.sender(doc.senderId) ?: return@mutate Triple(lib, Unit, Unit)
        val trimmed = newTitle.trim()
        val folderBase = TextNormalizer.safeFileName(
            "${folderDate(doc.date)} ${trimmed.ifBlank { doc.type.englishName }}",
            fallback = "Document",
        )
        val moved = relocate(doc, File(storage.root, sender.folderName), folderBase)
        // If the move fails, the title still changes but the paths stay as they were.
        Triple(replaceDocument(lib, moved.copy(title = trimmed)), Unit, Unit)
    }

    /**
     * Moves a document to another sender. Pass [targetSenderId] for an existing
     * company, or [newSenderName] to create one (reusing a match if it exists).
     * The document's keys are learned by the target and removed from the source.
     * Returns the target sender, or null if none could be resolved.
     */
    suspend fun moveDocument(
        documentId: String,
        targetSenderId: String?,
        newSenderName: String?,
    ): Sender? = mutate { lib ->
        val doc = lib.document(documentId) ?: return@mutate Triple(lib, null, Unit)
        val source = lib.sender(doc.senderId)

        var current = lib
        val target = when {
            targetSenderId != null -> current.sender(targetSenderId)
            !newSenderName.isNullOrBlank() -> {
                val name = newSenderName.trim()
                current.senders.firstOrNull {
                    !it.isInbox && TextNormalizer.similarity(it.name, newSenderName) >= 0.95
                } ?: newSender(current, name, isInbox = false).also {
                    // The new sender is upserted at once so that learnKeys and the later upsert
                    // see it in current.
                    current = upsertSender(current, it)
                }
            }
            else -> null
        } ?: return@mutate Triple(current, null, Unit)

        if (target.id == doc.senderId) {
            // Same sender — nothing to move.
            return@mutate Triple(current, target, Unit)
        }

        // Grow the target and shrink the source.
        val updatedTarget = if (target.isInbox) target else {
            // The source is ignored for conflicts because it drops these keys below; otherwise
            // every moved key would be blocked.
            val (grown, grownBlocked) = learnKeys(current, target, doc.keys, ignoreSenderId = source?.id)
            val aliases = grown.aliases +
                listOfNotNull(doc.detectedSender.takeIf { it.isNotBlank() && it != grown.name })
            current = current.copy(blockedKeys = grownBlocked)
            grown.copy(aliases = aliases, updatedAt = System.currentTimeMillis())
        }

        var updatedSource: Sender? = source
        if (source != null && !source.isInbox) {
            // Keep the detected name as a source alias only while another
            // document of the source still carries it.
            val sourceKeepsAlias = current.documents.any {
                it.id != doc.id && it.senderId == source.id && it.detectedSender == doc.detectedSender
            }
            updatedSource = source.copy(
                keys = source.keys - doc.keys,
                aliases = if (sourceKeepsAlias) source.aliases else source.aliases - doc.detectedSender,
            )
        }

        // The folder keeps its name under the target; relocate adds a suffix if that name is taken
        // there.
        val destName = File(doc.dirPath).name
        val moved = relocate(doc, File(storage.root, updatedTarget.folderName), destName)
            .copy(senderId = updatedTarget.id)

        current = replaceDocument(upsertSender(current, updatedTarget), moved)
        current = updatedSource?.let { upsertSender(current, it) } ?: current
        // This must run after replaceDocument, so the moved document no longer counts toward the
        // old sender. An emptied source, inbox included, is removed.
        current = removeEmptySender(current, doc.senderId)
        Triple(current, updatedTarget, Unit)
    }.first

    /** Deletes a document and its page files. */
    suspend fun deleteDocument(documentId: String) = mutate { lib ->
        val doc = lib.document(documentId) ?: return@mutate Triple(lib, Unit, Unit)
        // Files are deleted before the index is updated.
        File(doc.dirPath).deleteRecursively()
        var current = lib.copy(documents = lib.documents.filterNot { it.id == documentId })
        current = removeEmptySender(current, doc.senderId)
        Triple(current, Unit, Unit)
    }

    /**
     * Renames a sender: updates the name, moves the folder, rewrites document
     * paths, and keeps the old name as an alias.
     */
    suspend fun renameSender(senderId: String, newName: String) = mutate { lib ->
        val sender = lib.sender(senderId) ?: return@mutate Triple(lib, Unit, Unit)
        val trimmed = newName.trim()
        if (trimmed.isBlank()) return@mutate Triple(lib, Unit, Unit)

        // Excluding the sender itself lets a rename that only changes letter case keep the same
        // folder.
        val newFolder = uniqueFolderName(lib, trimmed, exceptSenderId = sender.id)
        var current = lib
        val oldDir = File(storage.root, sender.folderName)
        val newDir = File(storage.root, newFolder)
        val moved = oldDir.exists() && FileOps.moveDirectory(oldDir, newDir)
        if (moved) {
            // Document paths are rewritten only when the folder move succeeded.
            current = current.copy(documents = current.documents.map { doc ->
                if (doc.senderId == sender.id) rebase(doc, File(newDir, File(doc.dirPath).name)) else doc
            })
        }
        val renamed = sender.copy(
            name = trimmed,
            // A failed move keeps the old folder, where the documents still are.
            folderName = if (moved || !oldDir.exists()) newFolder else sender.folderName,
            aliases = sender.aliases + sender.name,
            updatedAt = System.currentTimeMillis(),
            isInbox = false,
        )
        Triple(upsertSender(current, renamed), Unit, Unit)
    }

    /** Deletes a sender and all of its documents. */
    suspend fun deleteSender(senderId: String) = mutate { lib ->
        val sender = lib.sender(senderId) ?: return@mutate Triple(lib, Unit, Unit)
        lib.documents.filter { it.senderId == senderId }.forEach {
            File(it.dirPath).deleteRecursively()
        }
        // The sender folder is removed only if nothing else is left in it.
        FileOps.deleteIfEmpty(File(storage.root, sender.folderName))
        val current = lib.copy(
            senders = lib.senders.filterNot { it.id == senderId },
            documents = lib.documents.filterNot { it.senderId == senderId },
        )
        Triple(current, Unit, Unit)
    }

    /** Records the path of a freshly generated PDF for [documentId]. */
    suspend fun setPdf(documentId: String, pdfPath: String) = mutate { lib ->
        val doc = lib.document(documentId) ?: return@mutate Triple(lib, Unit, Unit)
        Triple(replaceDocument(lib, doc.copy(pdfPath = pdfPath)), Unit, Unit)
    }

    // ---- internals ---------------------------------------------------------

    /**
     * Applies [block] to the current library under the write lock and persists
     * the result if it changed. Returns an arbitrary pair of values chosen by the block.
     */
    private suspend fun <A, B> mutate(
        block: (Library) -> Triple<Library, A, B>,
    ): Pair<A, B> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The block runs under the lock against the latest value and cannot suspend. If it
            // throws, nothing is published, but file moves or copies it already made stay on disk.
            val (next, first, second) = block(_library.value)
            // Identity, not equality, decides whether to persist: a block that returns its input
            // untouched skips the write, while any copy, even with equal content, is saved.
            if (next !== _library.value) {
                _library.value = next
                // A failed save is only logged, so the in-memory state can run ahead of the file
                // until the next successful save.
                save(next)
            }
            first to second
        }
    }

    private fun newSender(library: Library, name: String, isInbox: Boolean): Sender {
        val display = if (isInbox) name else TextNormalizer.prettyName(name)
        return Sender(
            id = UUID.randomUUID().toString(),
            name = display,
            folderName = uniqueFolderName(library, display, exceptSenderId = null),
            colorIndex = (library.senders.size * 3 + display.hashCode().and(0xFF)) % SENDER_COLORS,
            isInbox = isInbox,
        )
    }

    /** A folder name unique against every other sender's folder and free on disk. */
    private fun uniqueFolderName(library: Library, name: String, exceptSenderId: String?): String {
        val base = TextNormalizer.safeFileName(name, fallback = "Folder")
        val taken = library.senders
            .filter { it.id != exceptSenderId }
            .map { it.folderName.lowercase(Locale.ROOT) }
            .toSet()
        var candidate = base
        var n = 2
        while (true) {
            if (candidate.lowercase(Locale.ROOT) !in taken) {
                // A folder already on disk only fits if it belongs to the excepted sender.
                val onDisk = File(storage.root, candidate).exists()
                // An existing directory is accepted only when it is the excepted sender's own
                // folder. This lets renameSender keep its folder.
                if (!onDisk ||
                    library.senders.any { it.id == exceptSenderId && it.folderName == candidate }
                ) {
                    return candidate
                }
            }
            // Other senders' folders are compared case-insensitively, e.g. "Acme" taken gives
            // "Acme (2)", then "Acme (3)".
            candidate = "$base ($n)"
            n++
        }
    }

    /**
     * Adds [keys] not held by any other sender to [sender]'s keys. A key that
     * another sender already holds is added to the blocked list instead.
     */
    private fun learnKeys(
        library: Library,
        sender: Sender,
        keys: Set<String>,
        ignoreSenderId: String? = null,
    ): Pair<Sender, Set<String>> {
        var blocked = library.blockedKeys
        val accepted = mutableSetOf<String>()
        // Keys already blocked are skipped. A key found on any other sender (apart from
        // ignoreSenderId) is blocked for everyone rather than taken, and the other sender keeps
        // its copy.
        for (key in keys - blocked) {
            val conflict = library.senders.any {
                it.id != sender.id && it.id != ignoreSenderId && key in it.keys
            }
            if (conflict) blocked = blocked + key else accepted.add(key)
        }
        return sender.copy(keys = sender.keys + accepted) to blocked
    }

    /** Moves a document folder to [targetDir], returning the updated Document. */
    private fun relocate(doc: Document, targetDir: File, folderName: String): Document {
        val currentDir = File(doc.dirPath)
        val alreadyThere = currentDir.parentFile?.absolutePath == targetDir.absolutePath &&
            currentDir.name == folderName
        if (alreadyThere) return doc
        targetDir.mkdirs()
        val destDir = FileOps.uniqueDirectory(targetDir, folderName)
        // If the move fails, the document keeps its old paths.
        if (!FileOps.moveDirectory(currentDir, destDir)) return doc
        // This removes the old sender folder if this was its last document folder.
        currentDir.parentFile?.let(FileOps::deleteIfEmpty)
        return rebase(doc, destDir)
    }

    /** Re-points the page and PDF paths of [doc] at a new folder. */
    private fun rebase(doc: Document, newDir: File): Document = doc.copy(
        dirPath = newDir.absolutePath,
        pages = doc.pages.map { File(newDir, File(it).name).absolutePath },
        pdfPath = doc.pdfPath?.let { File(newDir, File(it).name).absolutePath },
    )

    private fun removeEmptySender(library: Library, senderId: String): Library {
        // A sender survives as long as any document still refers to it.
        if (library.documents.any { it.senderId == senderId }) return library
        val sender = library.sender(senderId) ?: return library
        FileOps.deleteIfEmpty(File(storage.root, sender.folderName))
        return library.copy(senders = library.senders.filterNot { it.id == senderId })
    }

    private fun upsertSender(library: Library, sender: Sender): Library =
        if (library.senders.any { it.id == sender.id })
            /**
             * An existing sender keeps its list position; a new one is appended.
             */
            library.copy(senders = library.senders.map { if (it.id == sender.id) sender else it })
        else library.copy(senders = library.senders + sender)

    private fun replaceDocument(library: Library, doc: Document): Library =
        library.copy(documents = library.documents.map { if (it.id == doc.id) doc else it })

    /**
     * The date is formatted in the device's default time zone; Locale.ROOT keeps the digits ASCII.
     */
    private fun folderDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(millis))

    private fun load(): Library = try {
        if (indexFile.exists()) LibraryJson.decode(indexFile.readText()) else Library()
    } catch (e: Exception) {
        Log.e(TAG, "Could not read library index", e)
        indexFile.renameTo(File(indexFile.parentFile, "${indexFile.name}.unreadable-${System.currentTimeMillis()}"))
        Library()
    }

    private fun save(library: Library) {
        try {
            val temp = File(indexFile.parentFile, indexFile.name + ".tmp")
            temp.writeText(LibraryJson.encode(library))
            // If the rename fails, the content is copied over instead. That fallback is not
            // atomic.
            if (!temp.renameTo(indexFile)) {
                indexFile.writeText(temp.readText())
                temp.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not save library index", e)
        }
    }

    companion object {
        private const val TAG = "LibraryRepository"
        const val INBOX_FOLDER = "Unsorted"
        const val SENDER_COLORS = 8
    }
}
