/*
 * Route patterns with an {id} placeholder pair with builders that fill it, e.g. folder("42") gives
 * "folder/42".
 */
package com.weldavio.scan

/** Simple navigation route tokens. */
internal object Routes {
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val FOLDER = "folder/{id}"
    const val DOCUMENT = "document/{id}"
    fun folder(id: String) = "folder/$id"
    fun document(id: String) = "document/$id"
}
