package com.weldavio.scan.ui

import android.os.Environment
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.weldavio.scan.MainActivity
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
