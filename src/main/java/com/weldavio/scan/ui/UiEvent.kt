package com.weldavio.scan.ui

import androidx.annotation.StringRes

/** One-off events from [MainViewModel] to the UI. */
sealed interface UiEvent {
    /** A snackbar text, formatted with [arg] when given. */
    data class Message(@StringRes val text: Int, val arg: String? = null) : UiEvent

    /** A scan was filed under a sender ([inbox] for Unsorted). */
    data class Saved(val senderId: String, val senderName: String, val documentId: String, val inbox: Boolean) :
        UiEvent

    /** The PDF at [path] is ready to open. */
    data class PdfReady(val path: String) : UiEvent
}
