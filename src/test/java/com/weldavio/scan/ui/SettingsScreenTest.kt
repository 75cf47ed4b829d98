/*
 * Opens settings and checks that the storage root path is shown without the private-folder note.
 * It then switches the theme from System to Dark and checks that the status bar stops using light
 * appearance. Finally it checks that the choice is persisted in SettingsStore and still selected
 * after the activity is recreated.
 */
package com.weldavio.scan.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.R
import com.weldavio.scan.ScanApp
import com.weldavio.scan.data.SettingsStore
import com.weldavio.scan.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val rule = mainActivityRule()

    private fun s(id: Int) = rule.activity.getString(id)

    /**
     * True means the status bar is set for a light background, with dark icons.
     */
    private fun lightStatusBar() = rule.activity.window.let {
        WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars
    }

    @Test
    fun storageShownAndThemeChoiceAppliesAndSurvivesRestart() {
        rule.onNodeWithContentDescription(s(R.string.settings)).performClick()
        // Storage location: the public Documents folder, so no private-folder note.
        rule.onNodeWithText((rule.activity.application as ScanApp).storage.root.absolutePath).assertIsDisplayed()
        rule.onNodeWithText(s(R.string.storage_private_note)).assertDoesNotExist()
        rule.onNodeWithText(s(R.string.theme_system)).assertIsSelected()
        // Under the System theme the test configuration is light, so light status-bar appearance
        // is expected.
        assertTrue(lightStatusBar())
        rule.onNodeWithText(s(R.string.theme_dark)).performClick().assertIsSelected()
        // Lets recomposition apply the window change before the status bar is read again.
        rule.waitForIdle()
        assertFalse(lightStatusBar())

        // A new SettingsStore reads the stored value, so this shows the choice was persisted and
        // not only held in screen state.
        assertEquals(ThemeMode.DARK, SettingsStore(rule.activity).theme.value)
        rule.activityRule.scenario.recreate()
        // After recreation the activity is back on settings; the Dark option may be off screen, so
        // it is scrolled into view first.
        rule.onNodeWithText(s(R.string.theme_dark)).performScrollTo().assertIsSelected()
    }
}
