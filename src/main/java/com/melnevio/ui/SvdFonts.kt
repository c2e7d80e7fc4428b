package com.melnevio.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.font.FontFamily

/**
 * Font pair of the theme: [sans] is the family used for the Material typography,
 * [mono] is the monospace family.
 */
@Immutable
data class SvdFonts(
    val sans: FontFamily = FontFamily.Default,
    val mono: FontFamily = FontFamily.Monospace,
)
