/*
 * Converts a Library to a JSON string and back using org.json. encode writes a version number and
 * three arrays, and decode reads the three arrays back. The objects and strings helpers turn a
 * missing array into an empty list, so an absent section decodes as empty. Senders and documents
 * each go through a private encode and decode pair, and the key names in each pair must match
 * exactly for a round trip to keep every field.
 */
package com.weldavio.scan.data

import com.weldavio.scan.engine.DocType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialisation of the library to/from JSON.
 */
object LibraryJson {

    /** Serialises [library] into its JSON representation. */
    fun encode(library: Library): String = JSONObject().apply {
        put("version", 1)
        put("senders", JSONArray().apply { library.senders.forEach { put(encodeSender(it)) } })
        put("documents", JSONArray().apply { library.documents.forEach { put(encodeDocument(it)) } })
        // The set becomes an array in its own iteration order, and decode turns it back into a
        // set, so any duplicate keys collapse.
        put("blockedKeys", JSONArray(library.blockedKeys.toList()))
    }.toString()

    /** Parses JSON content back into a [Library]. */
    fun decode(json: String): Library {
        // Malformed input makes this constructor throw JSONException, and decode does not catch
        // it, so callers receive the exception.
        val root = JSONObject(json)
        return Library(
            senders = root.optJSONArray("senders").objects().map { decodeSender(it) },
            documents = root.optJSONArray("documents").objects().map { decodeDocument(it) },
            blockedKeys = root.optJSONArray("blockedKeys").strings().toSet(),
        )
    }

    private fun encodeSender(s: Sender) = JSONObject().apply {
        put("id", s.id)
        put("name", s.name)
        put("folderName", s.folderName)
        put("aliases", JSONArray(s.aliases.toList()))
        put("keys", JSONArray(s.keys.toList()))
        put("colorIndex", s.colorIndex)
        put("createdAt", s.createdAt)
        put("updatedAt", s.updatedAt)
        put("isInbox", s.isInbox)
    }

    /**
     * A missing id, name or folderName throws. A missing optional field falls back to 0, false or
     * an empty set, so an entry without colorIndex decodes with colour 0.
     */
    private fun decodeSender(o: JSONObject) = Sender(
        id = o.getString("id"),
        name = o.getString("name"),
        folderName = o.getString("folderName"),
        aliases = o.optJSONArray("aliases").strings().toSet(),
        keys = o.optJSONArray("keys").strings().toSet(),
        colorIndex = o.optInt("colorIndex"),
        createdAt = o.optLong("createdAt"),
        updatedAt = o.optLong("updatedAt"),
        isInbox = o.optBoolean("isInbox"),
    )

    private fun encodeDocument(d: Document) = JSONObject().apply {
        put("id", d.id)
        put("senderId", d.senderId)
        put("title", d.title)
        put("type", d.type.name)
        put("date", d.date)
        put("createdAt", d.createdAt)
        put("dirPath", d.dirPath)
        put("pages", JSONArray(d.pages))
        // A null path is stored as an explicit JSON null, so the key is always present.
        put("pdfPath", d.pdfPath ?: JSONObject.NULL)
        put("text", d.text)
        put("detectedSender", d.detectedSender)
        put("keys", JSONArray(d.keys.toList()))
    }

    private fun decodeDocument(o: JSONObject) = Document(
        id = o.getString("id"),
        senderId = o.getString("senderId"),
        title = o.optString("title"),
        type = DocType.fromName(o.optString("type")),
        date = o.optLong("date"),
        createdAt = o.optLong("createdAt"),
        dirPath = o.getString("dirPath"),
        pages = o.optJSONArray("pages").strings(),
        pdfPath = if (o.isNull("pdfPath")) null else o.optString("pdfPath").takeIf { it.isNotBlank() },
        text = o.optString("text"),
        detectedSender = o.optString("detectedSender"),
        keys = o.optJSONArray("keys").strings().toSet(),
    )

    /**
     * A null array gives an empty list. An element that is not an object makes getJSONObject
     * throw.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map(::getJSONObject)

    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).map(::getString)
}
