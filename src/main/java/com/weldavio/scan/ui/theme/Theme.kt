/*
 * Defines the app's Material3 light and dark color schemes, typography, corner shapes and a
 * per-folder color palette. WeldaVioScanTheme turns the ThemeMode into a single dark flag. That
 * one flag picks both the ExtraColors set published through LocalExtraColors and the Material
 * color scheme, so the two always match. The provider wraps MaterialTheme, so content can read
 * both. folderColor maps any folder index, negative ones included, to a palette entry and picks
 * its light-theme or dark-theme shade.
 */
package com.weldavio.scan.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldavio.scan.data.ThemeMode

/** Folder fills (light theme / dark theme), cycled by folder position. */
val FolderColors = listOf(
    Color(0xFF2F6FDE) to Color(0xFF7AA7F5), // blue
    Color(0xFFE07A2E) to Color(0xFFF2A66B), // orange
    Color(0xFF2E9D6A) to Color(0xFF6FD3A2), // green
    Color(0xFFC2416B) to Color(0xFFEC85A6), // rose
    Color(0xFF7A56D6) to Color(0xFFAE95F2), // violet
    Color(0xFFB8901E) to Color(0xFFE3C25C), // amber
    Color(0xFF1F8FA6) to Color(0xFF66CBDD), // teal
    Color(0xFF6B7280) to Color(0xFFA7AEBB), // slate
)

/**
 * Fallback for content not wrapped in WeldaVioScanTheme; it matches the light set. Being static, a
 * new value recomposes the whole subtree below the provider.
 */
val LocalExtraColors = staticCompositionLocalOf {
    // Holds the same four values as the light set built in WeldaVioScanTheme, so a change to one
    // must be made in both for the fallback to keep matching.
    ExtraColors(Brand.Beam, Brand.Ink, Color.White, false)
}

/**
 * Colors not named here keep lightColorScheme's defaults; tertiary reuses the secondary teal.
 */
private val LightColors = lightColorScheme(
    primary = Brand.Ink,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE4F2),
    onPrimaryContainer = Brand.Ink,
    secondary = Color(0xFF0F8F82),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDEFEA),
    onSecondaryContainer = Color(0xFF053A35),
    tertiary = Color(0xFF0F8F82),
    background = Brand.Paper,
    onBackground = Color(0xFF151A24),
    surface = Brand.Paper,
    onSurface = Color(0xFF151A24),
    surfaceVariant = Color(0xFFE3E7E4),
    onSurfaceVariant = Color(0xFF545B66),
    error = Color(0xFFB3261E),
    outline = Color(0xFFB9C0BC),
    outlineVariant = Color(0xFFD9DEDA),
    surfaceContainer = Color(0xFFEEF1EE),
    surfaceContainerHigh = Color(0xFFE8EBE8),
    surfaceContainerHighest = Color(0xFFE1E5E2),
    surfaceContainerLow = Color(0xFFFBFCFA),
    surfaceContainerLowest = Color.White,
)

/**
 * Dark counterpart; no error color is set here, so it keeps darkColorScheme's default, while the
 * light set overrides it.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFC9D4EC),
    onPrimary = Brand.Ink,
    primaryContainer = Brand.InkSoft,
    onPrimaryContainer = Color(0xFFDDE4F2),
    secondary = Brand.BeamBright,
    onSecondary = Color(0xFF053A35),
    secondaryContainer = Color(0xFF0E4E48),
    onSecondaryContainer = Color(0xFFCDEFEA),
    tertiary = Brand.BeamBright,
    background = Brand.NightInk,
    onBackground = Color(0xFFE6EAF2),
    surface = Brand.NightInk,
    onSurface = Color(0xFFE6EAF2),
    surfaceVariant = Color(0xFF242E46),
    onSurfaceVariant = Color(0xFFA3ACBE),
    outline = Color(0xFF3F4A63),
    outlineVariant = Color(0xFF2A3450),
    surfaceContainer = Brand.NightPanel,
    surfaceContainerHigh = Color(0xFF1D2740),
    surfaceContainerHighest = Color(0xFF243049),
    surfaceContainerLow = Color(0xFF131B2E),
    surfaceContainerLowest = Color(0xFF0A0F1C),
)

/**
 * The default Material3 styles serve as the base, so only the fields listed below change.
 */
private val baseTypography = Typography()

/**
 * Display and headline styles get heavier weights and tighter, negative letter spacing; all other
 * styles stay as in the default Typography.
 */
private val AppTypography = baseTypography.copy(
    displaySmall = baseTypography.displaySmall.copy(
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.5).sp,
    ),
    headlineMedium = baseTypography.headlineMedium.copy(
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.4).sp,
    ),
    headlineSmall = baseTypography.headlineSmall.copy(
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.2).sp,
    ),
    titleLarge = baseTypography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = baseTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    bodySmall = baseTypography.bodySmall.copy(lineHeight = 18.sp),
    labelLarge = baseTypography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
)

/**
 * Corner radii grow from 6dp for extraSmall to 28dp for extraLarge.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

@Composable
fun WeldaVioScanTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // SYSTEM follows the device setting; LIGHT and DARK ignore it.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // In dark mode the accent becomes the brighter teal, and the header band changes from navy ink
    // to the dark panel color.
    val extra = if (dark) {
        ExtraColors(
            beam = Brand.BeamBright,
            inkHeader = Brand.NightPanel,
            onInkHeader = Color(0xFFE6EAF2),
            isDark = true,
        )
    } else {
        ExtraColors(Brand.Beam, Brand.Ink, Color.White, false)
    }
    // ExtraColors is provided outside MaterialTheme so content sees both; because LocalExtraColors
    // is static, switching between light and dark recomposes everything inside.
    CompositionLocalProvider(LocalExtraColors provides extra) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            shapes = AppShapes,
            typography = AppTypography,
            content = content,
        )
    }
}

fun folderColor(index: Int, dark: Boolean): Color {
    // floorMod keeps the index within the eight entries even when it is negative: index 9 gives 1
    // (orange) and index -1 gives 7 (slate).
    val pair = FolderColors[Math.floorMod(index, FolderColors.size)]
    // The second, lighter shade of each pair is used for the dark theme.
    return if (dark) pair.second else pair.first
}
