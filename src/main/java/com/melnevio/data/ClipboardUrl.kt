package com.melnevio.data

/**
 * matches() requires the whole string to fit, and \S+ forbids whitespace, so text with a URL
 * inside it is rejected.
 */
private val SINGLE_HTTP_URL = Regex("https?://\\S+", RegexOption.IGNORE_CASE)

/**
 * Returns the cleaned URL if the entire (trimmed) input is a single http/https
 * URL with no embedded whitespace, otherwise null.
 *
 * Examples:
 *   "https://youtu.be/Abc123"          -> kept as-is
 *   "https://example.com)."            -> trailing punctuation stripped
 *   "see https://example.com later"    -> null (not a single URL)
 *   "not a url at all"                 -> null
 */
fun clipboardUrlOrNull(text: String): String? {
    val trimmed = text.trim()
    if (!SINGLE_HTTP_URL.matches(trimmed)) return null
    return trimmed.trimEnd(')', ']', '}', '"', '\'', ',', '.', ';', ':', '!', '?')
}
