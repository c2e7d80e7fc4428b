/*
 * Maps the app's own palette and font pair onto Material 3 theming. SVDTheme picks the dark or
 * light palette from its flag, publishes it through LocalSvdColors, and builds a Material
 * ColorScheme and Typography from that palette and from whatever SvdFonts is current in
 * LocalSvdFonts. Code inside content can read either the raw palette through
 * LocalSvdColors.current or the derived Material roles through MaterialTheme. Both palettes are
 * positional constructor calls, so each argument's meaning depends only on its place in the
 * SvdColors parameter list.
 */
package com.melnevio.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Dark palette; also the default value of [LocalSvdColors]. */
val DarkSvdColors = SvdColors(
    Color(0xFF0C0E13), Color(0xFF12161B), Color(0xFF0F1318),
    Color(0xFF14171D), Color(0xFF090C11), Color(0xFF0D1116),
    Color(0xFF272C31), Color(0xFF23272C), Color(0xFF1A1E24),
    Color(0xFFEFF2F5), Color(0xFFB9BEC6), Color(0xFF848A90),
    Color(0xFF25292F), Color(0xFF23272C), Color(0xFFBFC5CC),
    Color(0xFF12161B), Color(0xFF2A2E34), Color(0xA805060A),
    Color(0xFF25292F), Color(0xFF1B2025), Color(0xFF96B4FF),
    Color(0x4C263561), Color(0xFFFF958D), Color(0xFFD74745),
    Color(0x40650E12), Color(0x80A83634), Color(0xFF80DBA2),
    Color(0x3323643F), Color(0x8023643F), Color(0xFFF49383),
    Color(0x809C4438), Color(0x2E9C4438), Color(0xFFE7917B),
    Color(0xFF4A69CE), isDark = true,
)

/** Light palette. */
val LightSvdColors = SvdColors(
    Color(0xFFE9EBEE), Color(0xFFF9FAFB), Color(0xFFFFFFFF),
    Color(0xFFF9FAFB), Color(0xFFFFFFFF), Color(0xFFFFFFFF),
    Color(0xFFD8DBDE), Color(0xFFE3E5E7), Color(0xFFFFFFFF),
    Color(0xFF1E2226), Color(0xFF4F5358), Color(0xFF6E7277),
    Color(0xFFEDEFF1), Color(0xFFE6E8EA), Color(0xFF2F3339),
    Color(0xFFFFFFFF), Color(0xFFCFD1D4), Color(0x571C1E26),
    Color(0xFFDFE1E5), Color(0xFFEDEFF1), Color(0xFF3853B6),
    Color(0x29849CDD), Color(0xFFB71824), Color(0xFFCC272E),
    Color(0x24E47C75), Color(0x66D55753), Color(0xFF006933),
    Color(0x2E6FB789), Color(0x73489A68), Color(0xFFAF2C1F),
    Color(0x66D15D4D), Color(0x24E47D6D), Color(0xFF9C3A11),
    Color(0xFF4A69CE), isDark = false,
)

/**
 * As a static local, a change in the provided value recomposes the whole providing subtree rather
 * than only its readers; reads outside any SVDTheme get the dark palette.
 */
val LocalSvdColors = staticCompositionLocalOf { DarkSvdColors }
/**
 * SVDTheme never provides this local, so custom fonts must be provided by a caller wrapping
 * SVDTheme; otherwise the SvdFonts() defaults apply.
 */
val LocalSvdFonts = staticCompositionLocalOf { SvdFonts() }

/**
 * @param darkTheme  choose Dark vs Light palette
 * @param content    the app
 */
@Composable
fun SVDTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the flag chooses the palette, but colorSchemeOf branches on the palette's own isDark,
    // so each palette's isDark must agree with the flag that selects it.
    val colors = if (darkTheme) DarkSvdColors else LightSvdColors
    // Read before the provider below, so it sees the value supplied by an ancestor.
    val fonts = LocalSvdFonts.current
    // Only the colors are provided here; the fonts stay whatever the ancestor supplied.
    CompositionLocalProvider(LocalSvdColors provides colors) {
        // Both helper calls rebuild their results on every recomposition of SVDTheme.
        MaterialTheme(
            colorScheme = colorSchemeOf(colors),
            typography = typographyOf(fonts.sans),
            content = content,
        )
    }
}

/**
 * The two branches differ only in onTertiary, which is c.app in the dark scheme and white in the
 * light one. Roles not listed here keep the defaults of darkColorScheme or lightColorScheme, which
 * is why the branch still matters. surfaceContainer and surfaceContainerHigh share c.popover.
 */
private fun colorSchemeOf(c: SvdColors): ColorScheme = if (c.isDark) darkColorScheme(
    primary = c.accent, onPrimary = Color.White,
    primaryContainer = c.linkBg, onPrimaryContainer = c.link,
    secondary = c.text2, onSecondary = c.app,
    secondaryContainer = c.chip, onSecondaryContainer = c.text,
    tertiary = c.ok, onTertiary = c.app,
    tertiaryContainer = c.okBg, onTertiaryContainer = c.ok,
    error = c.danger, onError = Color.White, errorContainer = c.dangerBg, onErrorContainer = c.danger,
    background = c.app, onBackground = c.text,
    surface = c.card, onSurface = c.text,
    surfaceVariant = c.chip, onSurfaceVariant = c.text3,
    outline = c.line, outlineVariant = c.lineSoft,
    surfaceContainer = c.popover, surfaceContainerHigh = c.popover, surfaceContainerLow = c.card,
) else lightColorScheme(
    primary = c.accent, onPrimary = Color.White,
    primaryContainer = c.linkBg, onPrimaryContainer = c.link,
    secondary = c.text2, onSecondary = c.app,
    secondaryContainer = c.chip, onSecondaryContainer = c.text,
    tertiary = c.ok, onTertiary = Color.White,
    tertiaryContainer = c.okBg, onTertiaryContainer = c.ok,
    error = c.danger, onError = Color.White, errorContainer = c.dangerBg, onErrorContainer = c.danger,
    background = c.app, onBackground = c.text,
    surface = c.card, onSurface = c.text,
    surfaceVariant = c.chip, onSurfaceVariant = c.text3,
    outline = c.line, outlineVariant = c.lineSoft,
    surfaceContainer = c.popover, surfaceContainerHigh = c.popover, surfaceContainerLow = c.card,
)

// Display and headline styles are Material's defaults with the [sans] family;
// title, body and label styles are built from scratch with their own sizes.
private fun typographyOf(sans: FontFamily): Typography {
    // Supplies the display and headline styles, whose sizes, weights and line heights are kept as
    // they are.
    val base = Typography()
    // Local extension capturing sans; copy keeps every other field of the style.
    fun TextStyle.sans() = copy(fontFamily = sans)
    // The title, body and label styles set only the fields listed, so any other field, such as
    // lineHeight everywhere except bodySmall, stays unspecified and falls back to text defaults.
    return Typography(
        displayLarge = base.displayLarge.sans(), displayMedium = base.displayMedium.sans(), displaySmall = base.displaySmall.sans(),
        headlineLarge = base.headlineLarge.sans(), headlineMedium = base.headlineMedium.sans(), headlineSmall = base.headlineSmall.sans(),
        titleLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.Bold, fontSize = 18.sp, letterSpacing = (-0.2).sp),
        titleMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
        titleSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 14.sp),
        bodyLarge = TextStyle(fontFamily = sans, fontSize = 14.5.sp),
        bodyMedium = TextStyle(fontFamily = sans, fontSize = 13.5.sp),
        bodySmall = TextStyle(fontFamily = sans, fontSize = 12.5.sp, lineHeight = 18.sp),
        labelLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 13.sp),
        labelMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.Medium, fontSize = 12.5.sp),
        labelSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 11.5.sp),
    )
}
