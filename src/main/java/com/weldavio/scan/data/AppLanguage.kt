/*
 * Each language pairs a locale tag with the string resource for its display name.
 */
package com.weldavio.scan.data

import androidx.annotation.StringRes
import com.weldavio.scan.R

/** UI languages. */
enum class AppLanguage(val tag: String, @StringRes val nativeName: Int) {
    ENGLISH("en", R.string.lang_en),
    GERMAN("de", R.string.lang_de),
    ARABIC("ar", R.string.lang_ar),
    KURDISH("ku", R.string.lang_ku);

    companion object {
        /**
         * Matches by prefix, so "de-AT" gives GERMAN; null or unknown tags fall back to ENGLISH.
         */
        fun fromTag(tag: String?) =
            entries.firstOrNull { tag != null && tag.startsWith(it.tag) } ?: ENGLISH
    }
}
