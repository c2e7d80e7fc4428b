package com.melnevio.data

fun parseSha256Sums(text: String, fileName: String): String? {
    text.lines().forEach {
        val parts = it.trim().split(Regex("\\s+"), limit = 2)
        // Matches "hash  name" or "hash *name" lines; the leading asterisk marks binary mode.
        if (parts.size == 2 && parts[1].trimStart('*') == fileName) return parts[0]
    }
    return null
}
