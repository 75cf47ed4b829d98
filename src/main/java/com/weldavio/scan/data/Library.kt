package com.weldavio.scan.data

/**
 * Complete library state.
 *
 * @property senders All senders, including the reserved **Inbox** sender.
 * @property documents All documents.
 * @property blockedKeys Blocked sender keys.
 */
data class Library(
    val senders: List<Sender> = emptyList(),
    val documents: List<Document> = emptyList(),
    val blockedKeys: Set<String> = emptySet(),
) {
    /** Returns the sender with the given [id], or null. */
    fun sender(id: String): Sender? = senders.firstOrNull { it.id == id }

    /** Returns the document with the given [id], or null. */
    fun document(id: String): Document? = documents.firstOrNull { it.id == id }

    /** Documents of a sender, newest first. */
    fun documentsOf(senderId: String): List<Document> =
        documents.filter { it.senderId == senderId }.sortedByDescending { it.createdAt }

    /** Total number of pages across all documents. */
    val pageCount: Int get() = documents.sumOf { it.pageCount }
}
