/*
 * Decides whether an error detail says more than its message, ignoring surrounding whitespace.
 */
package com.melnevio.domain

fun hasMeaningfulDetail(message: String, detail: String?): Boolean {
    return !detail.isNullOrBlank() && detail.trim() != message.trim()
}
