/*
 * Lists the supported UI languages with their codes and names, and picks one from a stored code or
 * the default locale, with English as the fallback.
 */
package com.melnevio.i18n

import java.util.Locale

enum class Language(
    val code: String,
    val displayName: String,
    val nativeName: String
) {
    KOREAN("ko", "Korean", "한국어"),
    ENGLISH("en", "English", "English"),
    JAPANESE("ja", "Japanese", "日本語"),
    CHINESE_SIMPLIFIED("zh-CN", "Chinese (Simplified)", "简体中文"),
    SPANISH("es", "Spanish", "Español");

    companion object {
        fun fromCode(code: String): Language {
            // Only an exact match counts, so "zh" or "zh-cn" finds nothing and yields ENGLISH.
            return entries.find { it.code == code } ?: ENGLISH
        }

        fun fromSystemLocale(): Language {
            val locale = Locale.getDefault()
            // Only the language part is compared, so any "zh" locale, such as zh-TW, maps to
            // CHINESE_SIMPLIFIED.
            return when (locale.language) {
                "ko" -> KOREAN
                "en" -> ENGLISH
                "ja" -> JAPANESE
                "zh" -> CHINESE_SIMPLIFIED
                "es" -> SPANISH
                else -> ENGLISH
            }
        }
    }
}
