package com.weldavio.scan.data

import android.util.Log
import java.io.File

/** File moving helpers. */
object FileOps {

    /** Move [source] directory to [target], creating parents as needed. Falls back to copy. */
    fun moveDirectory(source: File, target: File): Boolean {
        if (source.absolutePath == target.absolutePath) return true
        if (!source.exists()) return false
        target.parentFile?.mkdirs()
        // The rename is tried only when the target is absent, and a failed rename falls through to
        // copy-then-delete.
        if (!target.exists() && source.renameTo(target)) return true
        return try {
            source.copyRecursively(target, overwrite = true)
            source.deleteRecursively()
            true
        } catch (e: Exception) {
            Log.w("FileOps", "Move failed $source -> $target", e)
            false
        }
    }

    /** Produce a unique directory under [parent] named [baseName] (adds " (2)" etc.). */
    fun uniqueDirectory(parent: File, baseName: String): File {
        var candidate = File(parent, baseName)
        var n = 2
        // For base "scan" this tries "scan", then "scan (2)", then "scan (3)".
        while (candidate.exists()) {
            candidate = File(parent, "$baseName ($n)")
            n++
        }
        return candidate
    }

    /** Deletes [dir] when it holds nothing but hidden (dot-prefixed) entries. */
    fun deleteIfEmpty(dir: File) {
        // listFiles returns null for a non-directory or an I/O error.
        val children = dir.listFiles() ?: return
        // An empty list passes all(), and hidden entries are deleted along with the directory.
        if (children.all { it.name.startsWith(".") }) dir.deleteRecursively()
    }
}
