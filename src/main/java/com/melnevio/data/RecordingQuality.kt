/*
 * Derives the achieved frame rate from frames and seconds, and rates it against an optional
 * declared rate.
 */
package com.melnevio.data

data class RecordingQuality(
    val frames: Long,
    val seconds: Double,
    val declaredFps: Double?
) {
    val effectiveFps: Double
        get() = if (seconds > 0) frames / seconds else 0.0

    val ratio: Double?
        get() {
            declaredFps ?: return null
            // For example, 240 frames in 10 s against a declared 30 fps gives 24/30 = 0.8, and the
            // result never goes above 1.0.
            return if (declaredFps > 0) (effectiveFps / declaredFps).coerceIn(0.0, 1.0) else null
        }
}
