package com.weldavio.scan.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Resolves where finished PDFs live: [FOLDER_NAME] inside the public
 * Documents directory, marked with a `.nomedia` file so the gallery ignores it.
 * The public folder is only used when the legacy `WRITE_EXTERNAL_STORAGE`
 * permission isn't missing (API <= 29) and a write probe succeeds; otherwise
 * a private app folder is used instead.
 */
class StorageManager(private val context: Context) {

    /**
     * Folder name shared by the public and private locations; renaming it leaves existing files in
     * the old folder.
     */
    companion object {
        const val FOLDER_NAME = "WeldaVio Scan"
        private const val TAG = "StorageManager"
    }

    /**
     * Volatile because refresh() reassigns root, so readers on other threads see the new folder.
     */
    @Volatile
    var root: File = resolveRoot()
        private set

    /**
     * A path-prefix check that is re-evaluated on each call, so it follows refresh().
     */
    val isPublic: Boolean get() = root.absolutePath.startsWith(publicRoot().absolutePath)

    /** True when this device is API <= 29 and the legacy external-storage write permission is missing. */
    fun needsLegacyPermission(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

    /** Re-evaluate the target folder, e.g. after the user grants the legacy permission. */
    fun refresh() { root = resolveRoot() }

    private fun publicRoot(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FOLDER_NAME)

    private fun privateRoot(): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir, FOLDER_NAME)

    private fun resolveRoot(): File {
        if (!needsLegacyPermission()) {
            val candidate = publicRoot()
            if (prepare(candidate)) return candidate
        }
        // The private folder is returned even when prepare fails.
        return privateRoot().also { prepare(it) }
    }

    /** Create the folder, write-probe it, and drop a `.nomedia` so the gallery ignores it. */
    private fun prepare(dir: File): Boolean = try {
        if (!dir.exists()) dir.mkdirs()
        // Throws if the folder cannot be written, which is caught below and rejects the folder.
        val probe = File(dir, ".probe").apply { writeText("ok") }
        probe.delete()
        File(dir, ".nomedia").apply { if (!exists()) createNewFile() }
        // mkdirs' result is not checked, so this final check decides success.
        dir.isDirectory
    } catch (e: Exception) {
        Log.w(TAG, "Folder not writable: $dir", e)
        false
    }
}
