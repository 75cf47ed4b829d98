/*
 * Checks that the app first reports the "en" locale and shows English text. Picking Deutsch in
 * settings must set the per-app locale to "de". After the activity is recreated with German
 * resource qualifiers, the settings and home screens must show German text. The @After reset
 * clears the application locales again so that no later test inherits German.
 */
package com.weldavio.scan.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.os.LocaleListCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weldavio.scan.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class LanguageTest {
    @get:Rule
    val rule = mainActivityRule()

    /**
     * Gives the application locale list as language tags, for example "de" after the German
     * choice.
     */
    private fun locales() = AppCompatDelegate.getApplicationLocales().toLanguageTags()

    @After
    fun reset() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Test
    fun firstStartIsEnglishAndGermanChoiceShowsGerman() {
        // On first start the locale is already "en", before any choice is made.
        assertEquals("en", locales())
        rule.onNodeWithText("Scan letters. Filed by sender, automatically.").assertIsDisplayed()
        rule.onNodeWithContentDescription(rule.activity.getString(R.string.settings)).performClick()
        // The settings list scrolls and Deutsch may lie below the visible part, so the test
        // scrolls to it before clicking.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Deutsch"))
        rule.onNodeWithText("Deutsch").performClick()
        assertEquals("de", locales())

        // The host's part: Robolectric does not apply the per-app locale itself.
        RuntimeEnvironment.setQualifiers("+de")
        // Recreating reloads the resources with the new qualifiers; the recreated activity is
        // still on the settings screen.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Einstellungen").assertIsDisplayed()
        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.onNodeWithText("Briefe scannen. Automatisch nach Absender abgelegt.").assertIsDisplayed()
        rule.onNodeWithText("Noch keine Dokumente").assertIsDisplayed()
    }
}
