package com.weldavio.scan.ui.theme

import androidx.compose.ui.graphics.Color

/** Colors Material3 has no slot for: the accent, the header band, its content, dark flag. */
data class ExtraColors(
    val beam: Color,
    val inkHeader: Color,
    val onInkHeader: Color,
    val isDark: Boolean,
)
