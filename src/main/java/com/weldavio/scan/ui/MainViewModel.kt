package com.weldavio.scan.ui

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weldavio.scan.R
import com.weldavio.scan.ScanApp
import com.weldavio.scan.data.AppLanguage
import com.weldavio.scan.data.Document
import com.weldavio.scan.data.Library
import com.weldavio.scan.data.ThemeMode
import com.weldavio.scan.engine.TextNormalizer
import com.weldavio.scan.pdf.PdfBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds the UI to the scan processor of [com.weldavio.scan.ScanApp] and the
 * library repository. Exposes a live read-only [library] snapshot plus
 * search and document management.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The Application must be a ScanApp, otherwise the cast throws when the ViewModel is created.
     */
    private val scanApp = app as ScanApp
    private val repository = scanApp.repository
    private val settings = scanApp.settings
    private val storage = scanApp.storage

    val library: StateFlow<Library> = repository.library

    /** Storage folder (path + whether it's public). */
    val storagePath: String get() = storage.root.absolutePath
    val storageIsPublic: Boolean get() = storage.isPublic
    fun needsLegacyPermission(): Boolean = storage.needsLegacyPermission()
    fun refreshStorage() { storage.refresh() }
    /** True while a scanned batch is being processed. */
    private val _processing = MutableStateFlow(false)
    val processing: StateFlow<Boolean> = _processing.asStateFlow()

    /** Current search string. */
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * BUFFERED queues events while no collector is active. receiveAsFlow hands each event to only
     * one collector, so each event is consumed once.
     */
    private val _events = Channel<UiEvent>(Channel.BUFFERED)
    val events: Flow<UiEvent> = _events.receiveAsFlow()

    /**
     * Runs the scanned pages through the processor and emits [UiEvent.Saved]
     * with the resulting sender and document, or an error message on failure.
     */
    fun onScanned(pages: List<Uri>) {
        // Empty batches and calls made while a batch is running are dropped. viewModelScope starts
        // on Dispatchers.Main.immediate, so the flag below is set before this call returns, and a
        // second tap cannot slip through.
        if (pages.isEmpty() || _processing.value) return
        viewModelScope.launch {
            _processing.value = true
            try {
                val (sender, doc) = scanApp.processor.process(pages)
                _events.send(
                    UiEvent.Saved(sender.id, sender.name, doc.id, sender.isInbox),
                )
            } catch (e: Exception) {
                Log.e(TAG, "Processing failed", e)
                _events.send(UiEvent.Message(R.string.error_generic))
            } finally {
                // This runs on failure and on cancellation too, so the processing flag cannot stay
                // stuck at true.
                _processing.value = false
            }
        }
    }

    /**
     * Builds a PDF for [documentId] inside its folder (reusing an existing one)
     * and emits [UiEvent.PdfReady]. Building runs on the IO dispatcher.
     */
    fun makePdf(documentId: String) {
        // An unknown id returns silently with no event.
        val doc = library.value.document(documentId) ?: return
        viewModelScope.launch {
            try {
                // Reuse the existing PDF if it is still on disk; otherwise build it.
                val existing = doc.pdfPath?.let { File(it) }?.takeIf { it.exists() }
                val result = existing ?: withContext(Dispatchers.IO) {
                    // A blank title falls back to the document type's English name.
                    val base = TextNormalizer.safeFileName(
                        doc.title.ifBlank { doc.type.englishName },
                        "Document",
                    )
                    val target = File(doc.dirPath, "$base.pdf")
                    PdfBuilder.build(doc.pages.map(::File), target)
                    // The path is recorded so the next call takes the reuse branch above.
                    repository.setPdf(doc.id, target.absolutePath)
                    target
                }
                _events.send(UiEvent.PdfReady(result.absolutePath))
            } catch (e: Exception) {
                Log.e(TAG, "PDF failed", e)
                _events.send(UiEvent.Message(R.string.error_generic))
            }
        }
    }

    fun setQuery(value: String) { _query.value = value }

    /**
     * Search by document text, title, sender name and doc type. A document
     * matches when its folded text contains all space-separated query terms;
     * results are sorted newest first.
     */
    fun search(library: Library, query: String): List<Document> {
        val q = TextNormalizer.fold(query)
        // A blank query yields no results rather than every document.
        if (q.isBlank()) return emptyList()
        // Repeated spaces give empty terms, e.g. "a  b" becomes ["a", "", "b"]. An empty term is
        // contained in every string, so it never filters anything out.
        val terms = q.split(' ')
        return library.documents
            .filter { doc ->
                val senderName = library.sender(doc.senderId)?.name.orEmpty()
                val hay = TextNormalizer.fold(
                    "${doc.title} ${doc.type.englishName} $senderName ${doc.text}",
                )
                // Every term must appear somewhere in the folded text. A term may match part of a
                // word.
                terms.all { hay.contains(it) }
            }
            .sortedByDescending { it.createdAt }
    }

    // --- Document and sender management ------------------------------------

    fun renameDocument(id: String, title: String): Job =
        viewModelScope.launch { repository.renameDocument(id, title) }

    fun moveDocument(id: String, targetSenderId: String?, newName: String?): Job =
        viewModelScope.launch {
            // A message is sent only when the repository returns a destination; null sends
            // nothing.
            repository.moveDocument(id, targetSenderId, newName)?.let { dest ->
                _events.send(UiEvent.Message(R.string.moved_to, dest.name))
            }
        }

    fun deleteDocument(id: String): Job =
        viewModelScope.launch { repository.deleteDocument(id) }

    fun renameSender(id: String, name: String): Job =
        viewModelScope.launch { repository.renameSender(id, name) }

    fun deleteSender(id: String): Job =
        viewModelScope.launch { repository.deleteSender(id) }

    // --- Settings (theme + language) ---------------------------------------

    val theme: StateFlow<ThemeMode> = settings.theme

    fun setTheme(mode: ThemeMode) { settings.setTheme(mode) }

    fun currentLanguage(): AppLanguage = settings.currentLanguage()

    /** Hands the chosen language to the settings store. */
    fun setLanguage(language: AppLanguage) { settings.setLanguage(language) }

    /** Emits a [UiEvent.Message] with the given string resource. */
    fun notify(text: Int) {
        // This is launched because send suspends when the buffer is full.
        viewModelScope.launch { _events.send(UiEvent.Message(text)) }
    }

    private companion object {
        const val TAG = "MainViewModel"
    }
}
