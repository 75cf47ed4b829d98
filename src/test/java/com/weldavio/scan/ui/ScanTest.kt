/*
 * Drives the scan button of MainActivity. In the first test, the picker's answer is fed straight
 * into the activity result registry under the request code of the captured intent, and the page
 * must end up as one document filed in Unsorted. In the second test, a picker that cannot start
 * must lead to the scan-failed message.
 */
package com.weldavio.scan.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.R
import com.weldavio.scan.ScanApp
import com.weldavio.scan.pageImage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScanTest {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Formats string resources with arguments, for example saved_to filled with the Unsorted
     * folder name.
     */
    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /**
     * onFirst because the scan label can match more than one node.
     */
    private fun tapScan() =
        rule.onAllNodesWithText(s(R.string.scan_document)).onFirst().performClick()

    private fun waitForText(text: String) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pickedPagesAreFiled() {
        tapScan()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // The picker's answer: one blank page image.
        val picked = Intent().setData(Uri.fromFile(pageImage(File(rule.activity.cacheDir, "page.jpg"))))
        // Delivers the result on the UI thread, where the activity would get a real result.
        rule.runOnUiThread {
            rule.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, picked)
        }
        // The analyzing message appears as soon as the result arrives, before the document is
        // filed.
        rule.onNodeWithText(s(R.string.analyzing)).assertExists()
        waitForText(s(R.string.saved_to, s(R.string.unsorted)))
        val library = (rule.activity.application as ScanApp).repository.library.value
        assertEquals(1, library.documents.size)
    }

    @Test
    fun scannerThatCannotStartShowsScanFailed() {
        // With activity checking on and no picker installed, starting the content request fails
        // and the app reports scan_failed.
        shadowOf(rule.activity.application).checkActivities(true)
        tapScan()
        waitForText(s(R.string.scan_failed))
    }
}
