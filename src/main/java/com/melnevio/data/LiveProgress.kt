/*
 * Carries elapsed whole seconds and an optional speed string, which may be null.
 */
package com.melnevio.data

data class LiveProgress(
    val elapsedSeconds: Long,
    val speed: String?,
)
