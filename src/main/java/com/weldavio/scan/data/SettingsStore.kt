/*
 * Keeps the theme choice in private SharedPreferences and mirrors it in a StateFlow, so observers
 * see each change. The language is not stored here: it lives in AppCompatDelegate's per-app locale
 * list. applyDefaultLanguageOnce uses a stored flag to set English at most once, and only when no
 * app locale exists yet.
 */
package com.weldavio.scan.data

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted user settings: theme mode and app language.
 *
 * Theme is kept in SharedPreferences. The language is delegated
 * to AndroidX per-app locales.
 */
class SettingsStore(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * When no theme is stored, valueOf("") throws, and runCatching turns that into SYSTEM. An
     * unknown stored name falls back the same way.
     */
    private val _theme = MutableStateFlow(
        runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, null) ?: "") }
            .getOrDefault(ThemeMode.SYSTEM),
    )
    val theme: StateFlow<ThemeMode> = _theme.asStateFlow()

    /** Persists and emits a new theme. */
    fun setTheme(mode: ThemeMode) {
        // apply writes to disk in the background, while the flow value changes right away.
        prefs.edit().putString(KEY_THEME, mode.name).apply()
        _theme.value = mode
    }

    /**
     * Applies the default app language (English) the very first time the app starts,
     * if no app language is set yet.
     */
    fun applyDefaultLanguageOnce() {
        if (prefs.getBoolean(KEY_LANGUAGE_INIT, false)) return
        // The flag is saved before the locale check. If a locale was already set on first run,
        // English is never applied later either.
        prefs.edit().putBoolean(KEY_LANGUAGE_INIT, true).apply()
        val current = AppCompatDelegate.getApplicationLocales()
        if (current.isEmpty) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(AppLanguage.ENGLISH.tag),
            )
        }
    }

    /** The currently active app language. */
    fun currentLanguage(): AppLanguage {
        val locales = AppCompatDelegate.getApplicationLocales()
        // Only the language of the first locale is used. An empty list passes null to fromTag.
        return AppLanguage.fromTag(if (locales.isEmpty) null else locales.get(0)?.language)
    }

    /** Switches the app language. */
    fun setLanguage(language: AppLanguage) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.tag))
    }

    private companion object {
        const val KEY_THEME = "theme"
        const val KEY_LANGUAGE_INIT = "language_initialized"
    }
}
