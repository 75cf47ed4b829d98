package com.weldavio.scan.engine

/** Result of document analysis. */
data class Analysis(
    val matchedSenderId: String?,
    val senderName: String,
    val detectedSender: String,
    val title: String,
    val type: DocType,
    val date: Long,
    val keys: Set<String>,
    val text: String
)
