/*
 * Hands the Strings for a chosen Language down the composition tree, and readers outside any
 * provider get the English set.
 */
package com.melnevio.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Composition local for strings
 */
val LocalStrings = staticCompositionLocalOf { StringResources.english }

/**
 * Provider composable for strings
 */
@Composable
fun LocalizationProvider(
    language: Language,
    content: @Composable () -> Unit
) {
    val strings = StringResources.get(language)
    // Because the local is static, a language change recomposes all of content, not only its
    // readers.
    CompositionLocalProvider(
        LocalStrings provides strings,
        content = content
    )
}

/**
 * Convenience accessor
 */
object L {
    val strings: Strings
        @Composable
        get() = LocalStrings.current
}
