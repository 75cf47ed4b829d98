package com.weldavio.scan.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.weldavio.scan.MainActivity
import com.weldavio.scan.ScanApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * createAndroidComposeRule for [MainActivity]. AndroidViewModelFactory caches the first
 * Application in a static field, which Robolectric keeps from test to test, so MainViewModel
 * would get an earlier test's ScanApp: the cache is dropped first.
 */
internal fun mainActivityRule() = run {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
    createAndroidComposeRule<MainActivity>()
}

/**
 * Robolectric keeps the public Documents folder outside its external storage directory, and
 * FileProvider keeps an earlier test's roots in a static cache: align the one, drop the other.
 */
internal fun shareableStorage() {
    val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
    ShadowEnvironment.setExternalStorageDirectory(documents.parentFile!!.toPath())
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as HashMap<*, *>).clear()
}

/** Installs a PDF viewer app; returns its activity. */
internal fun installPdfViewer(): ComponentName {
    val viewer = ComponentName("org.example.viewer", "org.example.viewer.PdfActivity")
    val filter = IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) }
    shadowOf(ApplicationProvider.getApplicationContext<ScanApp>().packageManager).apply {
        addActivityIfNotPresent(viewer)
        addIntentFilterForActivity(viewer, filter)
    }
    return viewer
}
