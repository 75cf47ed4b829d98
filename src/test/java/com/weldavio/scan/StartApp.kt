/*
 * Starts the real MainActivity under Robolectric, lets queued main-thread work run, then walks the
 * Compose semantics tree to print every text, field value and icon description the first screen
 * exposes. In native graphics mode it also draws the decor view into a bitmap and writes it out as
 * a PNG.
 */
package com.weldavio.scan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric, the host here, creates, starts and resumes the real
 * MainActivity of the real ScanApp; this prints the texts its first screen shows and, where the
 * machine's native graphics load, saves a PNG of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This advances the paused main looper twenty times by 50 ms, one second in all, so posted
        // work and coroutines on the main thread settle before the tree is read.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val window = activity.window.decorView
        println("== ${activity.title}: the first screen shows")
        // The walk is depth-first, printing a node's own strings before those of its children, so
        // the output follows the tree order.
        fun texts(node: SemanticsNode) {
            val config = node.config
            config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[icon] $it") }
            node.children.forEach(::texts)
        }
        // If no view in the hierarchy is a Compose root, nothing is printed after the heading.
        composeRoot(window)?.let { texts(it.semanticsOwner.rootSemanticsNode) }
        // The property must equal the enum name exactly; under any other mode the drawing step is
        // skipped.
        if (GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")) {
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            // This throws if the target directory does not exist. PNG is lossless, so the quality
            // argument of 100 has no effect.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== window saved to target/start.png")
        }
    }

    /**
     * This checks the view itself before its children and returns the first Compose root found in
     * a depth-first search, or null.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
}
