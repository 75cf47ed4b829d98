package com.weldavio.scan.data

/**
 * A folder named after an organisation. The one exception is the reserved
 * **Inbox** sender ([isInbox] = true).
 *
 * @property id Identity of the sender.
 * @property name Display name.
 * @property folderName Name of the sender's folder.
 * @property aliases Alternative spellings of the name.
 * @property keys Sender keys that map documents to this sender.
 * @property colorIndex Index into the folder colour palette.
 * @property isInbox True for the reserved *Inbox* sender.
 */
data class Sender(
    val id: String,
    val name: String,
    val folderName: String,
    val aliases: Set<String> = emptySet(),
    val keys: Set<String> = emptySet(),
    val colorIndex: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isInbox: Boolean = false,
)
