package com.weldavio.scan.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Returns a function that asks the system picker for page images. The chosen pages go to
 * [onScanned]; a cancel (no pages) does nothing; [onError] runs when no app can take the request.
 */
@Composable
fun rememberDocumentScanner(onScanned: (List<Uri>) -> Unit, onError: () -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        if (it.isNotEmpty()) onScanned(it)
    }
    return remember(launcher, onError) {
        {
            try {
                launcher.launch("image/*")
            } catch (e: ActivityNotFoundException) {
                onError()
            }
        }
    }
}
